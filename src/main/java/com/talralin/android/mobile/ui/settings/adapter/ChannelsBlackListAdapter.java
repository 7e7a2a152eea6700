/*
 * Binds each Station row of the channel blacklist screen: the first channel's number, the short
 * name, an enabled button whose state comes from the list delegate, and a favourite button.
 * Clicking the enabled button computes the new state and applies it through populateView, which
 * writes ChannelData, updates both buttons and notifies the delegate. Turning off a station that
 * carries category HD, while that category is set in ChannelData.stationCategories, first asks for
 * confirmation in a dialog. Clicking the favourite button flips it and sends an add or remove
 * favourite request through TalraLinClient.
 */
package com.talralin.android.mobile.ui.settings.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Station;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.ui.settings.ChannelListItemDelegate;
import com.talralin.android.mobile.ui.settings.channel.model.ChannelData;

import java.util.List;

public class ChannelsBlackListAdapter extends ChanneListAdapter<Station> {

	// Station category id checked before a station is removed.
    private static long HD = 7;
    
	/**
	 * Supplies the selected and favourite state for each row and receives every enabled-state
	 * change.
	 */
	private ChannelListItemDelegate mListItemDelegate;

	public ChannelsBlackListAdapter(Context context, List<Station> contentItems, ChannelListItemDelegate listItemDelegate) {
		super(context, contentItems);
		mListItemDelegate = listItemDelegate;
	}

	@Override
	void displayContentItem(final Station contentItem, final ViewHolder viewHolder) {
		// A station with a null or empty channel list shows an empty number instead of reaching
		// get(0).
		viewHolder.noTextView.setText(contentItem.Channels != null && contentItem.Channels.size() > 0 ? contentItem.Channels.get(0).Number : "");
		viewHolder.NameTextView.setText(contentItem.ShortName);
		viewHolder.EnabledButton.setSelected(mListItemDelegate.listItemIsSelected(contentItem));
		viewHolder.EnabledButton.setOnClickListener(new View.OnClickListener() {      
		     // Kept as a field of the listener so the dialog callbacks apply the value computed
		     // when the click happened.
		     private boolean selected; 
		    @Override
		    public void onClick(View v)
		    {
		        selected = !viewHolder.EnabledButton.isSelected(); 
		        // Only deselecting a station that has at least one category can need the dialog;
		        // selecting always applies at once.
		        if (!selected && (contentItem.CategoryIds != null && contentItem.CategoryIds.size() > 0)) {
		        	if ((contentItem.CategoryIds.contains(HD)) && ChannelData.stationCategories.get(HD)) {
		        		DialogCreator.createStationRemoveFilter((Activity)mContext, new DialogListener() {
							@Override
							public void onComplete(View view) {
								populateView(viewHolder, contentItem, selected);
							}

							@Override
							public void onCancel() {
								// The button has not been changed yet, so cancelling only redraws
								// it from the delegate and leaves ChannelData untouched.
								viewHolder.EnabledButton.setSelected(mListItemDelegate.listItemIsSelected(contentItem));
							}			
		        		});
		        	} else {
		        		populateView(viewHolder, contentItem, selected);
		        	}
		        } else {
		        	populateView(viewHolder, contentItem, selected);        	
		        }		       
		    }
		});
		
		// Selected stations show the favourite button off and unclickable. Other stations show
		// their stored favourite and can toggle it. The listener is set for every row, since a
		// station that is deselected later makes the button clickable again; setting it makes
		// the button clickable, so it comes before the clickable state.
		viewHolder.FavoriteButton.setOnClickListener(new View.OnClickListener() {      
		    @Override
		    public void onClick(View v)
		    {
		    	boolean selected;
		    	if (viewHolder.FavoriteButton.isSelected()) { 
		    		selected = false;
		    	} else { 
		    		selected = true;
		    	}
		    	viewHolder.FavoriteButton.setSelected(selected); 
				// The button is flipped before the request is sent, and neither callback does
				// anything, so the row keeps the new favourite state whatever the server answers.
				modifyFavoriteStation(selected, contentItem.Id);
		    }
		});
		if (!mListItemDelegate.listItemIsSelected(contentItem)) {
			viewHolder.FavoriteButton.setSelected(mListItemDelegate.favoriteItemIsSelected(contentItem.Id));	
			viewHolder.FavoriteButton.setClickable(true);
		} else {
			viewHolder.FavoriteButton.setSelected(false);	
			viewHolder.FavoriteButton.setClickable(false);
			
		}
	}
	
	/**
	 * Applies one enabled-state change in a fixed order: ChannelData first, then the buttons, then
	 * the delegate, which also receives the station's current favourite flag. For example,
	 * selected = true leaves FavoriteButton off and not clickable, while selected = false shows
	 * the stored favourite and makes it clickable.
	 */
	private void populateView(ViewHolder viewHolder, final Station contentItem, boolean selected) {
		ChannelData.updateStationHashMap(contentItem, selected); 
		viewHolder.EnabledButton.setSelected(selected); 
		viewHolder.FavoriteButton.setSelected(selected == false ? mListItemDelegate.favoriteItemIsSelected(contentItem.Id) : false);
		viewHolder.FavoriteButton.setClickable(!selected);  
		mListItemDelegate.listItemSelected(contentItem, selected, mListItemDelegate.favoriteItemIsSelected(contentItem.Id));
	}
	public void modifyFavoriteStation(boolean selected, Long Id)  {
		if (selected) {
 			TalraLinClient.getInstance()
 			.addFavoriteStation(Id)
 			.beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>() {

 				@Override
 				public void onCompleted(Boolean result) {
 					
 				}
 			});
 		} else {
 			TalraLinClient.getInstance()
 			.removeFavoriteStation(Id)
 			.beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>() {

 				@Override
 				public void onCompleted(Boolean result) {
 				}
 			});
 		}
	}

}
