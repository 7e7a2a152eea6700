package com.talralin.android.gtv.utility.gtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Station;
import com.talralin.android.gtv.GtvTestCase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gtvhost.GoogleTvHost;

@RunWith(RobolectricTestRunner.class)
public class TuningHelpersTest extends GtvTestCase
{
	@Test
	public void aStationTheTvHasUnderAnotherNumberTunesByCallSignAndARecordingPlaysFromTheStreams() throws Exception
	{
		// On the satellite lineup the news station is 102; the TV has it on 2. The drama station is
		// 111 there, and the TV lists it on 11 under its number as call sign.
		signIn();
		client.setLineupInfoForUser("12345", 200).execute();
		client.setLineupId(200);
		this.<List<Station>>await(c -> client.getAndRefreshStations(c));
		Activity tv = start(Activity.class, new Intent());
		TuningHelpers.init(tv, new TalraLinClient.DefaultApiCallback<String>());
		settle(() -> "stb-1".equals(TuningHelpers.getDeviceId()));

		ProgramFormat news = new ProgramFormat();
		news.ProgramTmsId = "EP1001";
		news.ProgramId = -1;
		news.StationId = 1;
		ProgramFormat drama = new ProgramFormat();
		drama.ProgramTmsId = "EP000040011234";
		drama.ProgramId = -1;
		drama.StationId = 4;
		ProgramFormat recording = new ProgramFormat();
		recording.DvrId = "rec-1001";
		assertTrue(TuningHelpers.tuneToFormat(tv, news));
		assertTrue(TuningHelpers.tuneToFormat(tv, drama));
		assertTrue(TuningHelpers.tuneToFormat(tv, recording));
		nextIntentOrNone();
		assertEquals("[tv://channel/2?deviceId=stb-1, tv://channel/11?deviceId=stb-1, tv://dvr?recordingId=rec-1001&deviceId=stb-1]", GoogleTvHost.shown().toString());
	}
}
