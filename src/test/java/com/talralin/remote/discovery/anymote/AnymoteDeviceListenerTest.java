package com.talralin.remote.discovery.anymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.NetworkDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import anymote.GoogleTv;

@RunWith(RobolectricTestRunner.class)
public class AnymoteDeviceListenerTest
{
	@Test
	public void findsTheSimulatedTvOnThisMachine() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		BtvUtils.setContext(app);
		DhcpInfo loopback = new DhcpInfo();
		loopback.ipAddress = 0x0100007F;
		loopback.netmask = 0x000000FF;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(loopback);
		GoogleTv tv = new GoogleTv("Holodeck", 9551, 9101);
		tv.start();
		final List<Object> found = Collections.synchronizedList(new ArrayList<Object>());
		AnymoteDeviceListener listener = new AnymoteDeviceListener(app);
		listener.addObserver((observable, device) -> found.add(device));
		try
		{
			listener.startFindingDevices(1);
			for (int i = 0; i < 100 && (found.size() < 2 || tv.discoveries.isEmpty()); i++)
				Thread.sleep(50);
		}
		finally
		{
			listener.stopFindingDevices();
			tv.stop();
		}

		NetworkDevice device = (NetworkDevice) found.get(0);
		assertEquals("Anymote Holodeck", device.friendlyName());
		assertEquals("127.0.0.1:9551", device.address() + ":" + device.port());
		assertEquals(null, found.get(1));
		assertTrue(tv.discoveries.get(0).startsWith("discover _anymote._tcp "));
	}
}
