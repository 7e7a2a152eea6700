/*
 * Binds blacklist rows whose items are either Program or Series objects: the name comes from
 * Program.Title or Series.Name, and the enabled button's state comes from the delegate for the
 * item's Id. A click flips the button and reports the new state for that same Id. Any item that is
 * not a Program is cast to Series.
 */
package com.talralin.android.mobile.ui.settings.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;
import com.talralin.android.mobile.ui.settings.SettingListItemDelegate;

import java.util.List;

public class ProgramBlackListAdapter extends SettingListAdapter<Object>{
    private SettingListItemDelegate mListItemDelegate;

 	public ProgramBlackListAdapter(final Context context, final List<Object> contentItems, final SettingListItemDelegate listItemDelegate) {
		super(context, contentItems);   
		// Stored in the superclass's mContext field, so the context passed in must be an Activity.
		mContext = ((Activity)context);
		mListItemDelegate = listItemDelegate;
	}

	@Override
	void displayContentItem(final Object contentItem, final ViewHolder viewHolder) {
		viewHolder.NameTextView.setText(contentItem instanceof Program ?
				((Program)contentItem).Title :
					((Series)contentItem).Name);
		viewHolder.EnabledButton.setSelected(mListItemDelegate.listItemIsSelected(contentItem instanceof Program ?
				((Program)contentItem).Id :
					((Series)contentItem).Id));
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
		        viewHolder.EnabledButton.setSelected(selected);
		        mListItemDelegate.listItemSelected(contentItem instanceof Program ? ((Program)contentItem).Id : ((Series)contentItem).Id, selected);
		    }
		});
	}
}
