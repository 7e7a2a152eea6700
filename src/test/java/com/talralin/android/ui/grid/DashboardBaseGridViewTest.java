package com.talralin.android.ui.grid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.StationAirings;
import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.grid.list.ChannelsActivity;
import com.talralin.android.mobile.ui.grid.list.ListingsAcitivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel guide's paging and time window, in the phone app's listings.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardBaseGridViewTest extends MobileTestCase
{
	private static List<String> stations(ListView list)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			StationAirings row = (StationAirings) list.getAdapter().getItem(i);
			names.add(row == null ? null : row.Station.ShortName);
		}
		return names;
	}

	@Test
	public void pagesLoadTheNextStationsWithoutRepeats() throws Exception
	{
		int perPage = DashboardBaseGridView.ITEMS_PER_PAGE;
		DashboardBaseGridView.ITEMS_PER_PAGE = 2;
		try
		{
			signIn();
			ListingsAcitivity listings = show(ListingsAcitivity.class, new Intent());
			ListView list = (ListView) listings.findViewById(R.id.gridContentList);
			List<String> all = Arrays.asList("KNOW", "SPRT", "FLIX", "DRMA", "DRMAHD");
			idleUntil("every station", () -> stations(list).equals(all));
			for (int i = 0; i < all.size(); i++)
			{
				Set<Long> times = new HashSet<Long>();
				for (Airing airing : ((StationAirings) list.getAdapter().getItem(i)).Airings)
				{
					assertEquals(true, times.add(airing.AirTime));
				}
			}
		}
		finally
		{
			DashboardBaseGridView.ITEMS_PER_PAGE = perPage;
		}
	}

	@Test
	public void aUserWithAFavoriteStationSeesTheGuideAtFirstStart() throws Exception
	{
		signIn();
		client.addFavoriteStation(3).execute();
		ListingsAcitivity listings = show(ListingsAcitivity.class, new Intent());
		ListView list = (ListView) listings.findViewById(R.id.gridContentList);
		idleUntil("every station", () -> stations(list).size() == 5 && !stations(list).contains(null));
	}

	@Test
	public void aPickedTimeIsRoundedDownToTheHalfHour() throws Exception
	{
		signIn();
		ListingsAcitivity listings = show(ListingsAcitivity.class, new Intent());
		long now = halfHourNow();
		ChannelsActivity guide = (ChannelsActivity) listings.getSupportFragmentManager().findFragmentById(R.id.listings_content);
		// Two quick picks: the second window loads although the first one's page is still in flight.
		guide.TimeHelperOnClick(now + 20 * HALF_HOUR);
		guide.TimeHelperOnClick(now + 3 * HALF_HOUR - 1);
		assertEquals(now + 2 * HALF_HOUR, ChannelsActivity.getmGridView().getStartTime());
		assertEquals(now + 3 * HALF_HOUR, ChannelsActivity.getmGridView().getEndTime());
		ListView list = (ListView) listings.findViewById(R.id.gridContentList);
		idleUntil("the picked window's stations", () -> stations(list).size() == 5 && !stations(list).contains(null));
	}
}
