package com.talralin.android.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.UnityTypes;
import com.talralin.android.mobile.Main;
import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.notifications.C2DMReceiver;
import com.talralin.android.mobile.ui.bottomview.QuickListFragment;
import com.talralin.android.mobile.ui.bottomview.TrendingFragment;
import com.talralin.android.mobile.ui.bottomview.UpcomingFragment;
import com.talralin.android.mobile.ui.bottomview.WatchListFragment;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.android.mobile.ui.search.SearchActivity;
import com.talralin.android.mobile.ui.settings.SettingActivity;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.notifications.MessageSync;
import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;
import com.talralin.remote.RemoteTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlatformTabHost.class, PlatformTabHost.Spec.class })
public class MainViewActivityTest extends MobileTestCase
{
	private static final String PROGRAM_VIEW = "com.talralin.android.mobile.ui.metadata.ProgramViewActivity";
	private static final String SERIES_VIEW = "com.talralin.android.mobile.ui.metadata.SeriesViewActivity";

	/** A device on Wi-Fi with memory to spare (the strip holds a tile per 5 MB available). */
	@Before
	public void onWifi()
	{
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 256L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	/** The screen size of this test decides the orientation, not one of an earlier test. */
	@Before
	public void orientationNotChosenYet()
	{
		ReflectionHelpers.setStaticField(ViewHelpers.class, "preferredOrientationSet", false);
		ViewHelpers.windowRect = null;
	}

	/** Screens of earlier tests stay registered for messages: this test's screens get them alone. */
	@Before
	@After
	public void noScreenShowing()
	{
		((Observable) ReflectionHelpers.getStaticField(MessageSync.class, "instance")).deleteObservers();
	}

	/** Connects the network as a device reports it (Robolectric's default has no type name). */
	private NetworkInfo network(int type, String name)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
		ReflectionHelpers.setField(info, "mTypeName", name);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		return info;
	}

	/** Signs in and opens the main screen the way loading does. */
	private MainViewActivity openMain() throws Exception
	{
		signIn();
		show(LoadModal.class, new Intent());
		return show(MainViewActivity.class, assertStarts(MainViewActivity.class));
	}

	private static TabHost tabs(MainViewActivity main)
	{
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		idleUntil("the quick-list tabs", () -> tabHost.getTabWidget().getTabCount() == 5);
		return tabHost;
	}

	private static Fragment showTab(MainViewActivity main, int tab)
	{
		tabs(main).setCurrentTab(tab);
		idleUntil("tab " + tab, () -> shownTab(main) != null && ("Tab" + tab).equals(shownTab(main).getTag()));
		return shownTab(main);
	}

	private static Fragment shownTab(MainViewActivity main)
	{
		return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** The names on the tab's rows once there are as many as given (or any) and all are filled in. */
	private static List<String> rows(MainViewActivity main, int tab, int count)
	{
		ListView list = (ListView) showTab(main, tab).getView().findViewById(R.id.fav_list_val_id);
		idleUntil("rows of tab " + tab, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& (count < 0 || list.getAdapter().getCount() == count));
		shadowOf(list).populateItems();
		List<String> names = new ArrayList<String>();
		idleUntil("the rows' data", () -> {
			names.clear();
			for (int i = 0; i < list.getChildCount(); i++)
			{
				names.add(((TextView) list.getChildAt(i).findViewById(R.id.series_option_id)).getText().toString());
			}
			return !names.contains("");
		});
		return names;
	}

	@Test
	public void eachQuickListGetsATabAndItsFragmentByName() throws Exception
	{
		MainViewActivity main = openMain();
		TabHost tabHost = tabs(main);
		List<String> labels = new ArrayList<String>();
		List<Class<?>> fragments = new ArrayList<Class<?>>();
		for (int i = 0; i < 5; i++)
		{
			labels.add(((TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.txtCurriculum)).getText().toString());
			fragments.add(showTab(main, i).getClass());
		}
		assertEquals(Arrays.asList("Watch List", "Upcoming", "Most Popular", "Movies", "News"), labels);
		assertEquals(Arrays.asList(WatchListFragment.class, UpcomingFragment.class, TrendingFragment.class, QuickListFragment.class,
				QuickListFragment.class), fragments);
	}

	@Test
	public void quickListRowsShowWhatAirsNowAndOpenIt() throws Exception
	{
		MainViewActivity main = openMain();
		List<String> names = rows(main, 4, -1);
		assertTrue(names.toString(), names.get(0).startsWith("City Desk"));
		ListView list = (ListView) shownTab(main).getView().findViewById(R.id.fav_list_val_id);
		assertFalse(((TextView) list.getChildAt(0).findViewById(R.id.series_option_time)).getText().toString().isEmpty());
		list.getChildAt(0).performClick();
		long programId = assertStarts(PROGRAM_VIEW).getLongExtra("programId", -1);
		assertTrue(programId == 1001 || programId == 1002);
	}

	@Test
	public void watchListUpcomingAndMostPopularTabs() throws Exception
	{
		signIn();
		client.addWatchlistItem(3002, UnityTypes.Program, 1, 10, false).execute();
		client.addWatchlistItem(20, UnityTypes.Series, 1, 10, false).execute();
		MainViewActivity main = openMain();
		assertEquals(Arrays.asList("Harbor Lights", "Paper Moons"), rows(main, 0, 2));
		for (String name : rows(main, 1, -1))
		{
			assertTrue(name, name.startsWith("Harbor Lights") || name.equals("Paper Moons"));
		}
		long now = halfHourNow();
		rows(main, 2, client.getTopRecommended(now, now + HALF_HOUR, 25).execute().size());
		ListView list = (ListView) shownTab(main).getView().findViewById(R.id.fav_list_val_id);
		list.getChildAt(0).performClick();
		assertTrue(assertStarts(PROGRAM_VIEW).getLongExtra("programId", -1) > 0);
	}

	/** The on-now strip's tiles, once it shows as many as given. */
	private static ViewGroup onNowTiles(MainViewActivity main, int count)
	{
		ViewGroup tiles = (ViewGroup) main.findViewById(R.id.listview);
		idleUntil("the on-now tiles", () -> tiles.getChildCount() == count);
		return tiles;
	}

	@Test
	public void onNowStripShowsNowsRecommendationsScrollsBackAndOpensThem() throws Exception
	{
		MainViewActivity main = openMain();
		long now = halfHourNow();
		List<Recommendable> top = client.getTopRecommended(now, now + HALF_HOUR, 25).execute();
		ViewGroup tiles = onNowTiles(main, top.size());

		HorizontalScrollView strip = (HorizontalScrollView) main.findViewById(R.id.airing_item_id);
		// Scrolled once the window has laid the tiles out, so no layout pass moves the strip after.
		idleUntil("the strip laid out", () -> strip.getWidth() > 0 && strip.getChildAt(0).getWidth() > strip.getWidth() + 100);
		// Without the animation, which may stop short when frames are late, the scroll back is at once.
		strip.setSmoothScrollingEnabled(false);
		strip.scrollTo(100, 0);
		assertEquals(100, strip.getScrollX());
		click(main, R.id.airing_text);
		idleUntil("the strip at its first tile", () -> strip.getScrollX() == 0);

		tiles.getChildAt(0).performClick();
		Intent details = assertStarts(PROGRAM_VIEW);
		assertEquals(top.get(0).NativeId, details.getLongExtra("programId", -1));
	}

	@Test
	public void onNowStripShowsTheCacheWhenTheNetworkFails() throws Exception
	{
		signIn();
		long now = halfHourNow();
		// What an earlier run cached: the format types and this half hour's recommendations.
		client.getProgramFormatTypes().execute();
		int cached = client.getTopRecommended(now, now + HALF_HOUR, 25).execute().size();
		show(LoadModal.class, new Intent());
		Intent intent = assertStarts(MainViewActivity.class);
		backend.stop();
		MainViewActivity main = show(MainViewActivity.class, intent);
		onNowTiles(main, cached);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onNowGridOnXlargeScreensOpensItsCells() throws Exception
	{
		MainViewActivity main = openMain();
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		long now = halfHourNow();
		int count = client.getTopRecommendedListOnly(now, now + HALF_HOUR).execute().size();
		idleUntil("the on-now grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		GridListItem first = (GridListItem) grid.getAdapter().getItem(0);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView).performClick();
		assertEquals(first.getRecommendable().NativeId, assertStarts(PROGRAM_VIEW).getLongExtra("programId", -1));

		// A refresh that brings no list empties the grid.
		((OnNowGridView) grid.getParent().getParent()).prepareListItems(null);
		idleUntil("an empty grid", () -> grid.getAdapter().getCount() == 0);
	}

	/** A push message as the cloud-to-device service broadcasts it: its data as strings. */
	private void push(String name, String id)
	{
		Intent message = new Intent(C2DMReceiver.RECEIVE).addCategory(app.getPackageName()).putExtra(name, id);
		app.sendBroadcast(message, com.github.droidfu.Manifest.permission.C2D_MESSAGE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushMessagesOpenTheirScreenInTheAppOrStartTheAppOnIt() throws Exception
	{
		signIn();
		app.getSharedPreferences("btvloginmodal", 0).edit().putInt("key", 1).commit();
		show(LoadModal.class, new Intent());
		ActivityController<MainViewActivity> shown = Robolectric.buildActivity(MainViewActivity.class, assertStarts(MainViewActivity.class)).setup();
		tabs(shown.get());
		push("programId", "3001");
		assertEquals(3001, assertStarts(PROGRAM_VIEW).getLongExtra("programId", -1));

		shown.pause().stop().destroy();
		push("seriesId", "20");
		Intent start = assertStarts(Main.class);
		assertEquals(-1, start.getLongExtra("programId", 0));
		show(Main.class, start);
		show(LoadModal.class, assertStarts(LoadModal.class));
		show(MainViewActivity.class, assertStarts(MainViewActivity.class));
		assertEquals(20, assertStarts(SERIES_VIEW).getLongExtra("seriesId", -1));
	}

	@Test
	public void theMenuKeyOpensTheMenuWhoseButtonsLeadToSettingsAndSearch() throws Exception
	{
		MainViewActivity main = openMain();
		String[] screens = { SettingActivity.class.getName(), SearchActivity.class.getName() };
		int[] buttons = { R.id.setting_new_button, R.id.search_new_button };
		for (int i = 0; i < 2; i++)
		{
			assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
			assertTrue(ViewHelpers.getPopUp().isShowing());
			ViewHelpers.getPopUp().getContentView().findViewById(buttons[i]).performClick();
			assertFalse(ViewHelpers.getPopUp().isShowing());
			assertStarts(screens[i]);
		}
	}

	@Test
	public void wifiAndTheScreenRenewOrReleaseTheBoxConnection() throws Exception
	{
		MainViewActivity main = openMain();
		ReflectionHelpers.setStaticField(BtvUtils.class, "remoteManager", null);
		MobileNetworkDevices devices = RemoteTestSupport.freshDevices();
		NetworkDevice box = RemoteTestSupport.find(devices, "DirecTV DVR Holodeck");
		RemoteDeviceManager manager = BtvUtils.getRemoteManager(main);
		manager.setNetworkDevices(devices);
		manager.onDeviceSelected(box.deviceLookupKey());

		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(manager.get_activeDevice());
		manager.setNetworkDevices(null);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertSame(devices, manager.getNetworkDevices());
		RemoteTestSupport.await(() -> manager.get_activeDevice() != null && box.deviceLookupKey().equals(manager.get_activeDevice().deviceLookupKey()));

		// Off Wi-Fi the box is let go; back on Wi-Fi it is found again.
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				network(ConnectivityManager.TYPE_MOBILE, "MOBILE")));
		assertNull(manager.get_activeDevice());
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				network(ConnectivityManager.TYPE_WIFI, "WIFI")));
		RemoteTestSupport.await(() -> manager.get_activeDevice() != null && box.deviceLookupKey().equals(manager.get_activeDevice().deviceLookupKey()));
		manager.releasePVRConnection();
	}

	private void broadcast(Intent intent)
	{
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
