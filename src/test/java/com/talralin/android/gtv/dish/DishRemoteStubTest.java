package com.talralin.android.gtv.dish;

import static com.talralin.remote.dish.DishTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talralin.android.gtv.utility.gtv.TuningHelpers;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.dish.DishTestSupport;
import com.talralin.remote.dish.RealSleepClock;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dish.DishReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class DishRemoteStubTest
{
	private DishReceiver receiver;

	@Before
	public void setUp() throws Exception
	{
		receiver = new DishReceiver().start();
	}

	@After
	public void tearDown() throws Exception
	{
		// The stub has no stop: disconnect its receivers, ending their connection threads.
		Field remotes = DishRemoteStub.class.getDeclaredField("remotes");
		remotes.setAccessible(true);
		for (NetworkDevice remote : ((Map<String, NetworkDevice>) remotes.get(null)).values())
		{
			remote.disconnect();
		}
		receiver.stop();
	}

	/** Started as the TV app's Main starts it, with the platform's device being this receiver. */
	@Test
	public void tunesThePairedReceiverByChannelCallSignAndRecording() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DishTestSupport.pair(activity.getApplicationContext(), receiver);
		TuningHelpers.setDeviceId("gtv-1");
		TuningHelpers.setDeviceModel(receiver.name());
		new DishRemoteStub(activity, activity.getApplicationContext()).start();
		await(() -> DishRemoteStub.getChannelCount() == 3);
		receiver.keys.clear();

		assertTrue(DishRemoteStub.tuneToChannel(107, activity, null));
		assertTrue(DishRemoteStub.tuneToCallsign("KPIX", activity, null));
		assertTrue(DishRemoteStub.tuneToDVR("8001"));
		await(() -> receiver.tunes.size() == 2 && receiver.plays.size() == 1);

		assertEquals(Arrays.asList("KEY_VIEW", "KEY_1", "KEY_0", "KEY_7", "KEY_VIEW", "KEY_5"), receiver.keys);
		assertEquals(Arrays.asList("107", "5"), receiver.tunes);
		assertEquals(Arrays.asList("8001"), receiver.plays);
	}
}
