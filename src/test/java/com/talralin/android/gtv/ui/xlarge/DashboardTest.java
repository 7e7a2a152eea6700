package com.talralin.android.gtv.ui.xlarge;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.gtv.GtvTestCase;
import com.talralin.android.gtv.Main;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.lineup.ProviderZipCodeActivity;
import com.talralin.android.gtv.utility.receivers.ClockReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends GtvTestCase
{
	/** The dashboard once On Now shows its first show. */
	private Dashboard open() throws Exception
	{
		final Dashboard dashboard = start(Dashboard.class, new Intent(app, Dashboard.class));
		settle(() -> dashboard.onNowView.mDashboardItemInfoView.getRecommendable() != null);
		return dashboard;
	}

	private static View shownTab(Dashboard dashboard)
	{
		for (View tab : new View[] { dashboard.onNowView, dashboard.suggestedView, dashboard.favoritesGridView, dashboard.gridView })
		{
			if (tab.getVisibility() == View.VISIBLE)
			{
				return tab;
			}
		}
		return null;
	}

	@Test
	public void keysMoveThroughTheTabsAndOpenAShow() throws Exception
	{
		signIn();
		Dashboard dashboard = open();
		key(dashboard, KEYCODE_DPAD_DOWN);
		key(dashboard, KEYCODE_DPAD_CENTER);
		Intent detail = nextIntent();
		assertEquals(MetaDataActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(dashboard.onNowView.mAdapter.getItem(1).getProgramId(), detail.getLongExtra("programId", 0));

		key(dashboard, KEYCODE_4);
		assertSame(dashboard.gridView, shownTab(dashboard));
		key(dashboard, KEYCODE_PROG_RED);
		assertSame(dashboard.favoritesGridView, shownTab(dashboard));
		key(dashboard, KEYCODE_PROG_BLUE);
		assertSame(dashboard.suggestedView, shownTab(dashboard));
		key(dashboard, KEYCODE_1);
		assertSame(dashboard.onNowView, shownTab(dashboard));
	}

	@Test
	public void theClockTicksAndARatingRefreshesTheShownTab() throws Exception
	{
		signIn();
		Dashboard dashboard = open();
		assertTrue(((TextView) dashboard.findViewById(R.id.gtv_contextTime)).getText().toString().matches("\\d{1,2}:\\d\\d [AP]M"));
		boolean ticked = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
		{
			ticked |= ClockReceiver.Action.equals(sent.getAction()) && sent.getLongExtra("dateMS", 0) > 0;
		}
		assertTrue(ticked);

		// The detail screen rates the show and tells the dashboard.
		final DashboardItemInfoView info = dashboard.onNowView.mDashboardItemInfoView;
		Recommendable shown = info.getRecommendable();
		final long unityId = shown.getSeries() != null ? shown.getSeries().Id : shown.getProgramId();
		client.setUnityRating(unityId, 1, -1, System.currentTimeMillis());
		settle(() -> client.getUnityObjectRating(unityId) != null && client.getUnityObjectRating(unityId).UserRating == 1);
		app.sendBroadcast(new Intent("com.talralin.android.RATING_RECEIVER"));
		settle(() -> ((RatingBar) info.findViewById(R.id.gtv_metaRating)).getRating() == 1f);
	}

	private static List<String> menu(Dashboard dashboard, String click)
	{
		Menu menu = new RoboMenu(dashboard);
		dashboard.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
		{
			titles.add(menu.getItem(i).getTitle().toString());
			if (menu.getItem(i).getTitle().equals(click))
			{
				((RoboMenuItem) menu.getItem(i)).click();
			}
		}
		return titles;
	}

	@Test
	public void theMenuLogsOutOnlyASignedInViewerAndChangesTheLineup() throws Exception
	{
		signIn();
		assertEquals(List.of("Login", "Logout", "Change Lineup"), menu(open(), "Logout"));
		assertEquals(-1, client.getLineupId());
		assertEquals(0, client.getUser().Id);

		// Main registers a new viewer, who has no lineup yet.
		follow(Main.class);
		follow(ProviderZipCodeActivity.class);
		TalraLinClient.getInstance().setLineupId(100);
		assertEquals(List.of("Login", "Change Lineup"), menu(start(Dashboard.class, new Intent(app, Dashboard.class)), "Change Lineup"));
		follow(ProviderZipCodeActivity.class);
	}
}
