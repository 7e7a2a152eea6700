package com.talralin.android.mobile.ui.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.fragments.ArticleViewFragment;
import com.talralin.android.mobile.ui.metadata.fragments.SlideshowViewFragment;
import com.talralin.android.mobile.ui.metadata.seasonlist.SeasonAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeriesViewActivityTest extends MetadataTestCase
{
	/**
	 * Waits for the series' four tabs (each one loaded selects the first tab again) and picks one:
	 * 0 Upcoming, 1 Episodes, 2 News, 3 Slideshows.
	 */
	public static void tab(final MetadataActivity activity, final int id)
	{
		idleUntil("all tabs", () -> ((ViewGroup) activity.findViewById(R.id.programHeaderLayout)).getChildCount() == 4);
		activity.findViewById(R.id.programHeaderLayout).findViewById(id).performClick();
	}

	/**
	 * Opens the Episodes tab, and returns the episodes once their list stays the same (an earlier
	 * selection of the tab may still bring its own).
	 */
	public static SeasonAdapter episodes(final MetadataActivity activity) throws InterruptedException
	{
		tab(activity, 1);
		final ListView list = (ListView) activity.findViewById(R.id.seasonsListView);
		ListAdapter shown;
		do
		{
			shown = list.getAdapter();
			Thread.sleep(300);
			idleUntil("the episodes", () -> list.getAdapter() != null);
		}
		while (shown != list.getAdapter());
		return (SeasonAdapter) shown;
	}

	/** A quick horizontal move over the view, 250 pixels to the left (negative: to the right). */
	static void swipe(View view, int left)
	{
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 300 - left / 2, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 300 - left, 50, 0));
	}

	/** The page on screen of the flipper in this view. */
	static View page(View view)
	{
		if (view instanceof ViewFlipper)
		{
			return ((ViewFlipper) view).getCurrentView();
		}
		return view instanceof ViewGroup ? page(((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1)) : null;
	}

	static String shown(MetadataActivity activity, int id)
	{
		return ((TextView) page(activity.activeFragment.getView()).findViewById(id)).getText().toString();
	}

	@Test
	public void seriesScreenShowsUpcomingAndEpisodesBySeason() throws Exception
	{
		// The main screen's Watch List row has cached the series' next program alone.
		client.getProgramIdsForSeries(Arrays.asList(20L), 1).execute();
		MetadataActivity activity = open(-1, 20);
		assertEquals("Harbor Lights", text(activity, R.id.header_title));
		assertEquals("A fishing town and its secrets.", text(activity, R.id.series_description));
		tab(activity, 0);
		final ListView list = (ListView) activity.findViewById(R.id.seriesListView);
		idleUntil("upcoming airings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		SeasonAdapter episodes = episodes(activity);
		assertArrayEquals(new String[] { "Season 1", "Season 2" }, episodes.getSections());
		assertEquals(3, episodes.getCount());
		assertEquals("Harbor Lights: Homecoming", episodes.getItem(2).Title);
		assertEquals(1, episodes.getSectionForPosition(2));
	}

	@Test
	public void newsAndSlideshowsFlipThroughTheirItems() throws Exception
	{
		MetadataActivity activity = open(-1, 20);
		tab(activity, 2);
		ListView list = (ListView) activity.findViewById(R.id.seriesListView);
		list.performItemClick(list, 1, 1);
		idleUntil("the article", () -> activity.activeFragment instanceof ArticleViewFragment);
		waitForText(activity, R.id.slide_count, "2 of 2");
		assertEquals("Behind the storm", shown(activity, R.id.article_title));
		// Past the last article a move to the left stays; to the right it goes back.
		swipe(page(activity.activeFragment.getView()), 250);
		assertEquals("2 of 2", text(activity, R.id.slide_count));
		swipe(page(activity.activeFragment.getView()), -250);
		assertEquals("1 of 2", text(activity, R.id.slide_count));
		assertEquals("Season two", shown(activity, R.id.article_title));

		// Back shows the series again, in a new view.
		activity.onBackPressed();
		tab(activity, 3);
		list = (ListView) activity.findViewById(R.id.seriesListView);
		list.performItemClick(list, 0, 0);
		idleUntil("the slideshow", () -> activity.activeFragment instanceof SlideshowViewFragment);
		waitForText(activity, R.id.slideshow_title, "On set");
		waitForText(activity, R.id.slide_count, "1 of 3");
		assertEquals("The harbor", shown(activity, R.id.slide_title));
		swipe(page(activity.activeFragment.getView()), 250);
		assertEquals("2 of 3", text(activity, R.id.slide_count));
		assertEquals("The boat", shown(activity, R.id.slide_title));
	}
}
