package com.talralin.android.mobile.ui.introexperience;

import static org.junit.Assert.assertEquals;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.talralin.android.api.model.UnityObjectRating;
import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.modal.LoadModal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchlistFinderViewsTest extends MobileTestCase
{
	private static List<String> tabs(LinearLayout navigation)
	{
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < navigation.getChildCount(); i++)
		{
			tabs.add(((Button) navigation.getChildAt(i)).getText().toString());
		}
		return tabs;
	}

	@Test
	public void suggestionsCanBeRatedAndHeartedAndBackGoesOnToLoading() throws Exception
	{
		signIn();
		WatchlistFinderViews finder = show(WatchlistFinderViews.class, new Intent());
		LinearLayout navigation = (LinearLayout) finder.findViewById(R.id.watchlist_finder_navigation);
		assertEquals(Arrays.asList("Favorites", "Suggestions", "Search"), tabs(navigation));

		ListView list = (ListView) finder.findViewById(R.id.watchlist_finder_recommended_list);
		idleUntil("suggestions", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		WatchlistFinderItemView row = (WatchlistFinderItemView) list.getAdapter().getView(0, null, list);
		final WatchlistFinderItem item = row.getListItem();

		RatingBar rating = (RatingBar) row.findViewById(R.id.watchlist_item_rating);
		// The user moves the bar to four stars.
		rating.setKeyProgressIncrement(4);
		rating.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idleUntil("the rating", () -> {
			UnityObjectRating cached = client.getUnityObjectRating(item.getUnityId());
			return cached != null && cached.UserRating == 4;
		});
		// Moved back to none, it is cached as not rated.
		rating.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		idleUntil("no rating", () -> client.getUnityObjectRating(item.getUnityId()).UserRating == -1);

		((CheckBox) row.findViewById(R.id.watchlist_item_heart)).setChecked(true);
		idleUntil("the favorites count", () -> tabs(navigation).get(0).equals("(1) Favorites"));

		finder.onBackPressed();
		assertStarts(LoadModal.class);
	}
}
