package com.talralin.android.mobile.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of search results, sectioned by its SearchListAdapter.
 */
public class SearchListView extends ListView {
	public SearchListView(Context context) {
		super(context);
	}

	public SearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
