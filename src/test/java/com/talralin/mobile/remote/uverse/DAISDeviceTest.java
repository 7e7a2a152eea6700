package com.talralin.mobile.remote.uverse;

import static com.talralin.remote.RemoteTestSupport.await;
import static com.talralin.remote.RemoteTestSupport.find;
import static com.talralin.remote.RemoteTestSupport.freshDevices;
import static com.talralin.remote.RemoteTestSupport.host;
import static com.talralin.remote.RemoteTestSupport.select;
import static com.talralin.remote.RemoteTestSupport.showRemote;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.att.uverseconnected.UverseHost;
import com.talralin.android.mobile.R;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uverse.DcmServer;
import uverse.SetTopBoxServer;

@RunWith(RobolectricTestRunner.class)
public class DAISDeviceTest {
	private static DcmServer dcm;
	private static SetTopBoxServer living;
	private static SetTopBoxServer den;

	@BeforeClass
	public static void startStandIns() throws Exception {
		dcm = new DcmServer();
		living = new SetTopBoxServer("living");
		den = new SetTopBoxServer("den");
	}

	@AfterClass
	public static void stopStandIns() {
		dcm.stop();
		living.stop();
		den.stop();
	}

	private static List<String> keysAndTunes(SetTopBoxServer box) {
		List<String> ops = new ArrayList<String>();
		for (String op : box.ops) {
			if (op.startsWith("op=remotekey") || op.startsWith("op=tune")) {
				ops.add(op);
			}
		}
		return ops;
	}

	@Test
	public void theRemoteScreensKeysAndTuningReachThePairedBox() throws Exception {
		MobileNetworkDevices devices = freshDevices();
		UverseHost.connectWifi();
		NetworkDevice device = find(devices, "Living Room");
		RemoteDeviceManager manager = select(devices, device);
		FragmentActivity activity = host();
		showRemote(device, manager, activity);
		await(() -> living.ops.contains("op=hello"));

		activity.findViewById(R.id.uVerseButtonEnter).performClick();
		activity.findViewById(R.id.uVerseChannelUpButton).performClick();
		activity.findViewById(R.id.uVerseForwardButton).performClick();
		// A TV's source key has no set-top box key, so it sends nothing.
		activity.findViewById(R.id.uVerseSelectTVButton).performClick();
		// Keys and tunes travel apart: the tune is asked for once the keys are in.
		await(() -> keysAndTunes(living).size() >= 3);
		manager.get_activeDevice().setChannel("110", false);
		await(() -> keysAndTunes(living).size() >= 4);
		assertEquals(Arrays.asList("op=remotekey&key=enter", "op=remotekey&key=channelup", "op=remotekey&key=skipfwd",
				"op=tune&s=110&type=displayChannel"), keysAndTunes(living));
		manager.releasePVRConnection();
	}

	@Test
	public void aManagedBoxAsksForItsPasscodeAndPairsWithIt() throws Exception {
		MobileNetworkDevices devices = freshDevices();
		UverseHost.connectWifi();
		NetworkDevice device = find(devices, "Den");
		RemoteDeviceManager manager = RemoteDeviceManager.newInstance(device.getContext());
		manager.setDeviceListener((NetworkDevice.NetworkDeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { NetworkDevice.NetworkDeviceListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("secretRequired")) {
						((NetworkDevice) args[0]).setSecret("4711");
					}
					return null;
				}));
		manager.setNetworkDevices(devices);
		manager.onDeviceSelected(device.deviceLookupKey());
		await(() -> den.ops.contains("op=hello"));
		manager.safeSendCommand("POWER");
		await(() -> !den.power);
		manager.releasePVRConnection();
	}
}
