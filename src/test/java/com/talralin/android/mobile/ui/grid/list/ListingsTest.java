package com.talralin.android.mobile.ui.grid.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.StationAirings;
import com.talralin.android.api.model.TagType;
import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.ProgramViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The listings as the app shows them: the channel guide and the suggested grid in their host,
 * against the backend stand-in's lineup (five visible stations).
 */
@RunWith(RobolectricTestRunner.class)
public class ListingsTest extends MobileTestCase
{
	private static final List<String> ALL = Arrays.asList("KNOW", "SPRT", "FLIX", "DRMA", "DRMAHD");

	private ListingsAcitivity open() throws Exception
	{
		signIn();
		return show(ListingsAcitivity.class, new Intent());
	}

	static List<String> stations(ListView list)
	{
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			StationAirings row = (StationAirings) adapter.getItem(i);
			names.add(row == null ? null : row.Station.ShortName);
		}
		return names;
	}

	static ListView guide(ListingsAcitivity listings, List<String> expected)
	{
		ListView list = (ListView) listings.findViewById(R.id.gridContentList);
		idleUntil("the stations " + expected, () -> stations(list).equals(expected) && list.getChildCount() > 0 && shown(list).equals(
				expected.subList(0, Math.min(expected.size(), list.getChildCount()))));
		return list;
	}

	/** The stations of the rows on screen. */
	private static List<String> shown(ListView list)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.station_name)).getText().toString());
		}
		return names;
	}

	/** A finger drawn across the grid from x0 to x1. */
	static void swipe(View swiper, float x0, float x1)
	{
		long t = SystemClock.uptimeMillis();
		swiper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
		swiper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, 100, 0));
	}

	@Test
	public void theGuideShowsEachStationNowAndATapOpensTheProgram() throws Exception
	{
		ListView list = guide(open(), ALL);
		long now = halfHourNow();
		assertEquals(now, ChannelsActivity.getmGridView().getStartTime());

		ViewGroup cells = (ViewGroup) list.getChildAt(0).findViewById(R.id.airing_host);
		// KNOW airs half-hour news: one cell, its series' name.
		assertEquals("City Desk", ((TextView) cells.getChildAt(0).findViewById(R.id.airing_title)).getText().toString());
		Airing airing = (Airing) cells.getChildAt(0).getTag();
		assertTrue(airing.AirTime <= now && airing.EndTime > now);

		cells.getChildAt(0).performClick();
		Intent details = assertStarts(ProgramViewActivity.class);
		assertEquals(airing.ProgramId, details.getLongExtra("programId", -1));
	}

	@Test
	public void swipesMoveTheWindowByHalfHoursButNeverBeforeNow() throws Exception
	{
		ListingsAcitivity listings = open();
		guide(listings, ALL);
		DashboardGridView grid = ChannelsActivity.getmGridView();
		long now = halfHourNow();

		swipe(ChannelsActivity.getViewSwitcher(), 300, 40);
		assertEquals(now + HALF_HOUR, grid.getStartTime());
		// Only some stations have cached airings that run past the half hour: the guide still
		// shows every station.
		guide(listings, ALL);
		swipe(ChannelsActivity.getViewSwitcher(), 40, 300);
		swipe(ChannelsActivity.getViewSwitcher(), 40, 300);
		assertEquals(now, grid.getStartTime());
	}

	@Test
	public void theDayButtonPicksATimeForTheGuide() throws Exception
	{
		ListingsAcitivity listings = open();
		guide(listings, ALL);
		listings.findViewById(R.id.daypicker_id).performClick();
		idleUntil("the time picker", () -> ShadowDialog.getLatestDialog() != null);
		Dialog picker = ShadowDialog.getLatestDialog();
		// The day wheel is turned up to its last day, six days on, then Prime time is picked.
		View days = picker.findViewById(R.id.day);
		long t = SystemClock.uptimeMillis();
		days.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5000, 0));
		days.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 0, 0));
		picker.findViewById(R.id.prime_button).performClick();

		Calendar prime = Calendar.getInstance();
		prime.add(Calendar.DAY_OF_YEAR, 6);
		prime.set(Calendar.HOUR_OF_DAY, 20);
		prime.set(Calendar.MINUTE, 0);
		prime.set(Calendar.SECOND, 0);
		prime.set(Calendar.MILLISECOND, 0);
		assertEquals(prime.getTimeInMillis(), ChannelsActivity.getmGridView().getStartTime());
		assertTrue(!picker.isShowing());
		TextView header = (TextView) ((ViewGroup) listings.findViewById(R.id.timeLayout)).getChildAt(1);
		assertEquals("8:00 PM", header.getText().toString());
		assertEquals(String.format("%ta", prime), ((TextView) listings.findViewById(R.id.daypicker_id)).getText().toString());
	}

	@Test
	public void theStarMakesAFavoriteThatTheFavoritesGuideShowsAlone() throws Exception
	{
		ListingsAcitivity listings = open();
		ListView list = guide(listings, ALL);
		list.getChildAt(2).findViewById(R.id.favoriteChannel).performClick();
		idleUntil("the favorite", () -> client.getCachedFavoriteStations().containsKey(3L));

		listings.findViewById(R.id.listings_favorites_button).performClick();
		guide(listings, Arrays.asList("FLIX"));
		assertEquals(View.GONE, listings.findViewById(R.id.trash_button).getVisibility());
	}

	@Test
	public void trashHidesTheCheckedStations() throws Exception
	{
		ListingsAcitivity listings = open();
		ListView list = guide(listings, ALL);
		listings.findViewById(R.id.trash_button).performClick();
		idleUntil("the remove boxes", () -> list.getChildAt(1).findViewById(R.id.channelremove_button).getVisibility() == View.VISIBLE);
		list.getChildAt(1).findViewById(R.id.channelremove_button).performClick();
		listings.findViewById(R.id.done_button).performClick();

		guide(listings, Arrays.asList("KNOW", "FLIX", "DRMA", "DRMAHD"));
		assertTrue(!client.getCachedStations(false).containsKey(2L));
	}

	@Test
	public void anEmptyFilteredGuideOffersToRemoveTheFilter() throws Exception
	{
		signIn();
		TagType westerns = new TagType();
		westerns.Id = 99L;
		client.setFilter(westerns);
		ListingsAcitivity listings = show(ListingsAcitivity.class, new Intent());
		View message = listings.findViewById(R.id.filter_msg);
		idleUntil("the filter message", () -> message.getVisibility() == View.VISIBLE);

		((Button) listings.findViewById(R.id.filter_remove_button)).performClick();
		assertNull(client.getFilter());
		guide(listings, ALL);
	}

	@Test
	public void theSuggestedGridRanksTheShowsOnNowAndATapOpensDetails() throws Exception
	{
		ListingsAcitivity listings = open();
		listings.findViewById(R.id.listings_suggested_button).performClick();
		ListView list = (ListView) listings.findViewById(R.id.suggestedContentList);
		idleUntil("suggestions", () -> list.getChildCount() > 1
				&& !cell(list, 0).getText().toString().equals(listings.getString(R.string.loading_suggested_item)));
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.numberText)).getText().toString());
		String best = cell(list, 0).getText().toString();
		assertTrue(best, best.length() > 0);

		((View) cell(list, 0).getParent().getParent()).performClick();
		Intent details = nextStarted();
		assertTrue(details.getComponent().getClassName().endsWith("ViewActivity"));
	}

	private static TextView cell(ListView list, int row)
	{
		ViewGroup cells = (ViewGroup) list.getChildAt(row).findViewById(R.id.suggestedItems);
		return (TextView) cells.getChildAt(0).findViewById(R.id.airing_title);
	}
}
