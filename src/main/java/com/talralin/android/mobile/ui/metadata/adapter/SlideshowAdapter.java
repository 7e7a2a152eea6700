/*
 * List adapter for slideshows that relies on ContentAdapter for row inflation and recycling, and
 * fills each row's title view with the slideshow Title.
 */
package com.talralin.android.mobile.ui.metadata.adapter;

import android.content.Context;

import com.talralin.android.api.model.Slideshow;

import java.util.List;

public class SlideshowAdapter extends ContentAdapter<Slideshow> {

	public SlideshowAdapter(Context context, List<Slideshow> contentItems) {
		
		super(context, contentItems);

	}
	
	@Override
	void displayContentItem(Slideshow contentItem, ViewHolder viewHolder) {

		viewHolder.contentTitle .setText(contentItem.Title);
	}

}
