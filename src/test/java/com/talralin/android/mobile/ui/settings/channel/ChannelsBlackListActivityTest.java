package com.talralin.android.mobile.ui.settings.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.api.model.LineUp;
import com.talralin.android.api.model.Station;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.settings.SettingsTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The channel line-up against the stand-in's lineup 100: channels 2 KNOW (News), 4 SPRT (Sports),
 * 7 FLIX (Movies, HD), 11 DRMA, 99 SHOP (hidden by the app), 711 DRMAHD (HD).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsBlackListActivityTest extends SettingsTestCase
{
	private static final int KNOW = 0, SPRT = 1, DRMAHD = 5;

	/** The channel list once it has its last row. */
	private static ListView channels(ChannelsBlackListActivity screen, int last)
	{
		ListView list = (ListView) screen.findViewById(R.id.channels_list);
		row(list, last);
		return list;
	}

	/** Each row as "number name", with " hidden" when its button is selected and " fav" when starred. */
	private static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = row(list, i);
			rows.add(((TextView) row.findViewById(R.id.setting_item_number)).getText() + " "
					+ ((TextView) row.findViewById(R.id.setting_item_name)).getText()
					+ (row.findViewById(R.id.setting_item_enabled).isSelected() ? " hidden" : "")
					+ (row.findViewById(R.id.setting_item_favorite).isSelected() ? " fav" : ""));
		}
		return rows;
	}

	private static void tap(ListView list, int position, int button)
	{
		row(list, position).findViewById(button).performClick();
	}

	private boolean hidden(long stationId) throws Exception
	{
		for (Station station : client.getUnfilteredStationsForUser().execute())
		{
			if (station.Id == stationId)
			{
				return !station.Visible;
			}
		}
		throw new AssertionError("no station " + stationId);
	}

	/** Leaves the screen, saving its changes. */
	private static void leaveSaving(ChannelsBlackListActivity screen)
	{
		screen.onBackPressed();
		answer(R.id.yes_button);
		idleUntil("the screen to close", screen::isFinishing);
	}

	@Test
	public void theLineUpHidesAndStarsChannelsAndShowsThemAgainOnReopening() throws Exception
	{
		ChannelsBlackListActivity screen = openSetting(R.id.settings_channels, ChannelsBlackListActivity.class);
		ListView list = channels(screen, DRMAHD);
		ListView categories = (ListView) screen.findViewById(R.id.station_categories_list);
		assertEquals("HD", ((TextView) row(categories, 3).findViewById(R.id.setting_item_name)).getText().toString());
		assertEquals(Arrays.asList("2 KNOW", "4 SPRT", "7 FLIX", "11 DRMA", "99 SHOP hidden", "711 DRMAHD"), rows(list));

		// The side index labels channel numbers; a touch on it moves the list.
		View view = (View) list.getParent().getParent().getParent();
		view.onWindowFocusChanged(true);
		ViewGroup index = (ViewGroup) screen.findViewById(R.id.sideIndex);
		assertEquals("2", ((TextView) index.getChildAt(0)).getText().toString());
		((ChannelsBlackListView) view).displayListItem(index.getHeight() - 1);
		assertEquals(DRMAHD, list.getSelectedItemPosition());

		tap(list, KNOW, R.id.setting_item_enabled);
		tap(list, SPRT, R.id.setting_item_favorite);
		idleUntil("the favourite", () -> client.getCachedFavoriteStations().containsKey(2L));
		leaveSaving(screen);
		assertTrue(hidden(1));

		ChannelsBlackListActivity again = show(ChannelsBlackListActivity.class, new Intent());
		assertEquals(Arrays.asList("2 KNOW hidden", "4 SPRT fav"), rows(channels(again, DRMAHD)).subList(0, 2));
	}

	/** Opens the screen without the main screen, so with no stations cached. */
	private ChannelsBlackListActivity openFetching() throws Exception
	{
		signIn();
		return show(ChannelsBlackListActivity.class, new Intent());
	}

	@Test
	public void aChannelShownAgainOnItsRowCanBeStarredThere() throws Exception
	{
		ListView list = channels(openSetting(R.id.settings_channels, ChannelsBlackListActivity.class), DRMAHD);
		tap(list, KNOW, R.id.setting_item_enabled);
		View know = row(list, KNOW);
		know.findViewById(R.id.setting_item_enabled).performClick();
		know.findViewById(R.id.setting_item_favorite).performClick();
		idleUntil("the favourite", () -> client.getCachedFavoriteStations().containsKey(1L));
	}

	@Test
	public void unhidingAnHdStationAsksWhileTheHdFilterIsOn() throws Exception
	{
		// From the settings hub, after the main screen has cached the stations.
		ListView list = channels(openSetting(R.id.settings_channels, ChannelsBlackListActivity.class), DRMAHD);
		tap(list, DRMAHD, R.id.setting_item_enabled);
		assertEquals("711 DRMAHD hidden", rows(list).get(DRMAHD));
		tap(list, DRMAHD, R.id.setting_item_enabled);
		answer(R.id.cancel_button);
		assertEquals("711 DRMAHD hidden", rows(list).get(DRMAHD));
		tap(list, DRMAHD, R.id.setting_item_enabled);
		answer(R.id.yes_button);
		assertEquals("711 DRMAHD", rows(list).get(DRMAHD));
	}

	@Test
	public void backLeavesAtOnceWithoutChangesAndCancelDropsThem() throws Exception
	{
		ChannelsBlackListActivity screen = openFetching();
		channels(screen, 4);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		screen = show(ChannelsBlackListActivity.class, new Intent());
		ListView list = channels(screen, 4);
		tap(list, KNOW, R.id.setting_item_enabled);
		screen.findViewById(R.id.channels_blacklist_reset_button).performClick();
		answer(R.id.yes_button);
		assertEquals("2 KNOW", rows(list).get(KNOW));
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		answer(R.id.cancel_button);
		idleUntil("the screen to close", screen::isFinishing);
		assertEquals(0, this.<LineUp>await(client::getLineUpPreferences).StationCategories.length);
		assertFalse(hidden(1));
	}

	@Test
	public void theHdPreferenceStaysWhenOnlyChannelsChange() throws Exception
	{
		ChannelsBlackListActivity screen = openFetching();
		channels(screen, 4);
		ListView categories = (ListView) screen.findViewById(R.id.station_categories_list);
		row(categories, 3).findViewById(R.id.setting_item_enabled).performClick();
		leaveSaving(screen);
		assertTrue(this.<LineUp>await(client::getLineUpPreferences).PreferHd);

		screen = show(ChannelsBlackListActivity.class, new Intent());
		tap(channels(screen, 5), KNOW, R.id.setting_item_enabled);
		leaveSaving(screen);
		assertTrue(hidden(1));
		assertTrue(this.<LineUp>await(client::getLineUpPreferences).PreferHd);
	}
}
