package com.talralin.android.gtv.ui.xlarge;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.Station;
import com.talralin.android.gtv.GtvTestCase;
import com.talralin.android.gtv.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gtvhost.GoogleTvHost;

@RunWith(RobolectricTestRunner.class)
public class MetaDataActivityTest extends GtvTestCase
{
	/** Opens a detail as the dashboard does, with no air time, once the dashboard has the stations. */
	private MetaDataActivity open(long programId, long seriesId) throws Exception
	{
		signIn();
		this.<List<Station>>await(c -> client.getAndRefreshStations(c));
		final MetaDataActivity detail = start(MetaDataActivity.class, new Intent(app, MetaDataActivity.class)
			.putExtra("programId", programId).putExtra("seriesId", seriesId).putExtra("airTime", -1L));
		settle(() -> ((LinearLayout) detail.findViewById(R.id.gtv_meta_buttons)).getChildCount() == 2);
		return detail;
	}

	/** What the news station (channel 2, on the TV) airs now. */
	private MetaDataActivity openNews() throws Exception
	{
		return open(halfHourNow() / HALF_HOUR % 2 == 0 ? 1001 : 1002, 10);
	}

	@Test
	public void selectTunesTheAiringOnTheTv() throws Exception
	{
		MetaDataActivity detail = openNews();
		assertEquals("City Desk", ((TextView) detail.findViewById(R.id.gtv_metaTitle)).getText().toString());
		assertEquals("Select Airing", ((TextView) ((LinearLayout) detail.findViewById(R.id.gtv_meta_buttons)).getChildAt(0)).getText());

		key(detail, KEYCODE_DPAD_DOWN);
		key(detail, KEYCODE_DPAD_CENTER);
		nextIntentOrNone();
		assertEquals("[tv://channel/2?deviceId=stb-1]", GoogleTvHost.shown().toString());
	}

	@Test
	public void aSeriesAlreadyCachedShowsItsNameAtOnce() throws Exception
	{
		signIn();
		Series.populateAndPersist(Arrays.asList(20L));
		MetaDataActivity series = start(MetaDataActivity.class, new Intent(app, MetaDataActivity.class).putExtra("seriesId", 20L));
		assertEquals("Harbor Lights", ((TextView) series.findViewById(R.id.gtv_metaTitle)).getText().toString());
	}

	@Test
	public void anAiringTheTvCannotShowFailsToTune() throws Exception
	{
		// An episode offered only on a web service, with no address for the TV.
		MetaDataActivity detail = open(4003, 20);
		key(detail, KEYCODE_DPAD_DOWN);
		key(detail, KEYCODE_DPAD_CENTER);
		assertEquals(app.getString(R.string.failed_to_tune_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertTrue(GoogleTvHost.shown().isEmpty());
	}

	@Test
	public void ratingTheShowIsStoredAndBroadcast() throws Exception
	{
		MetaDataActivity detail = openNews();
		// Not rated yet, the series shows its recommended 3.1 stars.
		settle(() -> ((RatingBar) detail.findViewById(R.id.gtv_metaRating)).getRating() == 3);
		key(detail, KEYCODE_DPAD_RIGHT);
		for (int i = 0; i < 4; i++)
		{
			key(detail, KEYCODE_DPAD_DOWN);
		}
		key(detail, KEYCODE_DPAD_CENTER);

		settle(() -> client.getUnityObjectRating(10) != null && client.getUnityObjectRating(10).UserRating == 4);
		boolean broadcast = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
		{
			broadcast |= "com.talralin.android.RATING_RECEIVER".equals(sent.getAction());
		}
		assertTrue(broadcast);
	}
}
