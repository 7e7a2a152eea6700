package com.talralin.android.mobile.ui.metadata.seasonlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;
import android.widget.ListView;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.MetadataTestCase;
import com.talralin.android.mobile.ui.metadata.SeriesViewActivityTest;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeasonAdapterTest extends MetadataTestCase
{
	@Test
	public void watchedStatesLandOnTheirEpisodesAndASeasonBoxChecksInItsEpisodes() throws Exception
	{
		// Only the second season's episode is watched, so only its season has check-ins to load.
		client.userCheckin(20L, 4003L, -1).execute();
		MetadataActivity activity = open(-1, 20);
		SeasonAdapter episodes = SeriesViewActivityTest.episodes(activity);
		idleUntil("the second season's check-in", () -> episodes.getUserCheckinItem(2));
		assertFalse(episodes.getUserCheckinItem(0));
		assertFalse(episodes.getUserCheckinItem(1));

		ListView list = (ListView) activity.findViewById(R.id.seasonsListView);
		idleUntil("the first row", () -> list.getChildCount() > 0);
		((ViewGroup) list.getChildAt(0)).findViewById(R.id.section_watched).performClick();
		// The check-ins are read back only once the screen shows them: a read stores what it gets in
		// the cache, and may race the screen's own check-in call there.
		idleUntil("the first season shown watched", () -> episodes.getUserCheckinItem(0) && episodes.getUserCheckinItem(1));
		assertEquals(2, checkedIn(4001L, 4002L).size());

		// Unchecked again, the season's episodes show unwatched.
		((ViewGroup) list.getChildAt(0)).findViewById(R.id.section_watched).performClick();
		idleUntil("the first season shown unwatched", () -> !episodes.getUserCheckinItem(0) && !episodes.getUserCheckinItem(1));
		assertEquals(0, checkedIn(4001L, 4002L).size());
	}
}
