package com.talralin.android.gtv.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Station;
import com.talralin.android.gtv.GtvTestCase;
import com.talralin.android.gtv.Main;
import com.talralin.android.gtv.dish.DishRemoteStub;
import com.talralin.android.gtv.utility.gtv.TuningHelpers;
import com.talralin.remote.dish.RealSleepClock;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dish.DishReceiver;
import gtvhost.GoogleTvHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class SecretReceiverTest extends GtvTestCase
{
	private DishReceiver receiver;

	@Before
	public void startReceiver() throws Exception
	{
		receiver = new DishReceiver().start();
		// Main looks for the receiver once a process; this test's application is a new one.
		Field stub = Main.class.getDeclaredField("dishRemoteStub");
		stub.setAccessible(true);
		stub.set(null, null);
	}

	@After
	public void stopReceiver() throws Exception
	{
		receiver.stop();
		// The app keeps the receiver's channels for the process; another test's receiver starts without them.
		for (String name : new String[] { "channels", "channelNameHash" })
		{
			Field channels = DishRemoteStub.class.getDeclaredField(name);
			channels.setAccessible(true);
			((Map<?, ?>) channels.get(null)).clear();
		}
	}

	@Test
	public void theShownCodePairsTheReceiverWhichTunesWhatTheTvLacks() throws Exception
	{
		// A satellite viewer: the film channel is 107 on the receiver, and not among the TV's own channels.
		signIn();
		client.setLineupInfoForUser("12345", 200).execute();
		client.setLineupId(200);
		Activity main = start(Main.class, new Intent(Intent.ACTION_MAIN));
		settle(() -> receiver.shownCode() != null);
		// The code entered on the TV comes back addressed to the secret receiver; a mistyped one first.
		String code = receiver.shownCode();
		for (String typed : new String[] { (code.charAt(0) == '0' ? "1" : "0") + code.substring(1), code })
		{
			app.sendBroadcast(new Intent("com.talralin.android.gtv.SET_SECRET", Uri.parse(typed), app, SecretReceiver.class));
		}
		// Once ready, the receiver's recordings go up to the backend.
		settle(() -> backend.recordings(receiver.name()).size() == 2);

		this.<List<Station>>await(c -> TalraLinClient.getInstance().getAndRefreshStations(c));
		ProgramFormat film = new ProgramFormat();
		film.ProgramTmsId = "MV3001";
		film.ProgramId = -1;
		film.StationId = 3;
		assertTrue(TuningHelpers.tuneToFormat(main, film));
		settle(() -> receiver.tunes.contains("107"));
		nextIntentOrNone();
		assertEquals("[tv://?deviceId=stb-1]", GoogleTvHost.shown().toString());
	}
}
