/*
 * Binds StationCategoryType rows to their name and to an enabled button whose state the delegate
 * holds for each category Id. A click flips the state, saves it with
 * ChannelData.updateChannelsPreference, then redraws the button and tells the delegate, in that
 * order. As a result, ChannelData already holds the new value when the delegate runs.
 */
package com.talralin.android.mobile.ui.settings.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.talralin.android.api.model.StationCategoryType;
import com.talralin.android.mobile.ui.settings.SettingListItemDelegate;
import com.talralin.android.mobile.ui.settings.channel.model.ChannelData;

import java.util.List;

public class StationCategoryAdapter extends SettingListAdapter<StationCategoryType> {
	private SettingListItemDelegate mListItemDelegate;

	public StationCategoryAdapter(Context context, List<StationCategoryType> contentItems,  SettingListItemDelegate listItemDelegate) { 
		super(context, contentItems);
		mContext = ((Activity) context);
		mListItemDelegate = listItemDelegate;
	}

	@Override
	void displayContentItem(final StationCategoryType contentItem, final ViewHolder viewHolder) {
		viewHolder.NameTextView.setText(contentItem.Name);
		viewHolder.EnabledButton.setSelected(mListItemDelegate.listItemIsSelected(contentItem.Id));
        viewHolder.EnabledButton.setOnClickListener(new View.OnClickListener() {      
		     @Override
		     public void onClick(View v)
		     {
		        boolean selected;  
		    	if (viewHolder.EnabledButton.isSelected()) { 
		    		selected = false;
		    	} else { 
		    		selected = true;
		    	}		        
		        // For example, a button shown as selected gives selected = false, and that value
		        // is written to ChannelData for this category before anything else happens.
		        ChannelData.updateChannelsPreference(contentItem.Id, selected);
		    	viewHolder.EnabledButton.setSelected(selected); 
		    	mListItemDelegate.listItemSelected(contentItem.Id, selected);
		    }
		});	
	}

}
