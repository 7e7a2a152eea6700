package com.talralin.remote.dish;

import static com.talralin.remote.dish.DishTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talralin.remote.discovery.Device;
import com.talralin.remote.dish.pairing.exceptions.PairingException;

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
		// Another nonce with the one first byte that passes the remote's own check: the receiver refuses it.
		String nonce = (receiver.shownCode().charAt(2) == '0' ? "1" : "0") + receiver.shownCode().charAt(3);
		for (int b = 0; b < 256 && !(events.error instanceof PairingException); b++)
		{
			remote.setSecret(String.format("%02X", b) + nonce);
		}
		assertFalse(receiver.isPaired());
		// Left unpaired, the next start asks for a code again.
		events.names.clear();
		remote.connect();
		await(() -> events.names.contains("secretRequired") && receiver.shownCode() != null);
		String code = receiver.shownCode();

		remote.setSecret((code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
		assertTrue(events.error instanceof IllegalArgumentException);
		assertFalse(receiver.isPaired());

		remote.setSecret(code);
		await(() -> events.names.contains("onRemoteReady"));
		assertTrue(receiver.isPaired());
		assertEquals(Arrays.asList("secretRequired", "onError", "secretRequired", "onRemotePaired", "onRemoteReady"), events.names);
		remote.disconnect();
	}
}
