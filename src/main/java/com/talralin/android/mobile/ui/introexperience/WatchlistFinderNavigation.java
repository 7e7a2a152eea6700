package com.talralin.android.mobile.ui.introexperience;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The watchlist finder's tab row: a TabNavigation with only the given tabs, the selected tab
 * marked. A title is the selected tab when it ends with selectedTab, so "(3) Favorites" is the
 * "Favorites" tab.
 */
public class WatchlistFinderNavigation extends TabNavigation {

	public WatchlistFinderNavigation(final Context context, final View.OnClickListener onClickListener,
			final LinearLayout container) {
		super(context, onClickListener, container);
	}

	@Override
	public void resetNavigation(boolean supportKeyboard, List<String> buttonTitles, String selectedTab) {
		mContainer.removeAllViews();
		for (String title : buttonTitles) {
			createButton(title, selectedTab != null && title.endsWith(selectedTab));
		}
	}
}
