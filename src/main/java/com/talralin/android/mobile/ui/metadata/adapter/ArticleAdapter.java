/*
 * List adapter for articles that relies on ContentAdapter for row inflation and recycling, and
 * fills each row's title view with the article Title.
 */
package com.talralin.android.mobile.ui.metadata.adapter;

import android.content.Context;

import com.talralin.android.api.model.Article;

import java.util.List;

public class ArticleAdapter extends ContentAdapter<Article> {

	public ArticleAdapter(Context context, List<Article> contentItems) {
		
		super(context, contentItems);

	}
	
	@Override
	void displayContentItem(Article contentItem, ViewHolder viewHolder) {

		viewHolder.contentTitle .setText(contentItem.Title);
	}

}
