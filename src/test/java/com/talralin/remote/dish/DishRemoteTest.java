package com.talralin.remote.dish;

import static com.talralin.remote.dish.DishTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talralin.remote.discovery.Device;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dish.DishReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class DishRemoteTest
{
	private Application app;
	private DishReceiver receiver;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		receiver = new DishReceiver().start();
	}

	@After
	public void tearDown()
	{
		receiver.stop();
	}

	@Test
	public void discoveryFindsTheReceiverByItsSsdpAnswer() throws Exception
	{
		Device device = DishTestSupport.find(app);

		assertEquals("DISH Receiver", device.getName());
		assertEquals("/127.0.0.1", device.getAddress().toString());
		assertTrue(device.getPort() > 0);
	}

	@Test
	public void pairsWithTheShownCodeAfterRefusingAWrongOne() throws Exception
	{
		DishTestSupport.Events events = new DishTestSupport.Events();
		DishRemote remote = new DishRemote(app, DishTestSupport.find(app), events, DishTestSupport.keyManager(app));
		remote.connect();
		await(() -> events.names.contains("secretRequired") && receiver.shownCode() != null);
		String code = receiver.shownCode();

		remote.setSecret((code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
		assertTrue(events.error instanceof IllegalArgumentException);
		assertFalse(receiver.isPaired());

		remote.setSecret(code);
		await(() -> events.names.contains("onRemoteReady"));
		assertTrue(receiver.isPaired());
		assertEquals(Arrays.asList("secretRequired", "onError", "onRemotePaired", "onRemoteReady"), events.names);
		remote.disconnect();
	}
}
