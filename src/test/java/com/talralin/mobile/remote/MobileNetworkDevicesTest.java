package com.talralin.mobile.remote;

import static com.talralin.remote.RemoteTestSupport.find;
import static com.talralin.remote.RemoteTestSupport.freshDevices;
import static com.talralin.remote.RemoteTestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.talralin.mobile.remote.directv.DirecTVDevice;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.NetworkDevices;
import com.talralin.remote.RemoteDeviceManager;

import directv.DirecTVBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileNetworkDevicesTest
{
	@Test
	public void simulatedDevicesAreListedAndTheChosenOneIsRememberedAcrossRestarts() throws Exception
	{
		MobileNetworkDevices devices = freshDevices();
		// The manual DirecTV screen restarts the search through the base class.
		assertSame(devices, NetworkDevices.getInstance());
		NetworkDevice box = find(NetworkDevices.getInstance(), "DirecTV DVR Holodeck");
		assertNotNull(find(devices, "TiVo Holodeck"));
		assertNotNull(find(devices, "Samsung Holodeck"));

		RemoteDeviceManager manager = select(devices, box);
		assertSame(box, manager.get_activeDevice());
		assertEquals(box.deviceLookupKey(), RuntimeEnvironment.getApplication()
				.getSharedPreferences("RemotePreferences", Context.MODE_PRIVATE).getString("Remote", null));
		manager.releasePVRConnection();

		// After a restart the remembered box becomes active again once a search finds it.
		RemoteDeviceManager restarted = RemoteDeviceManager.newInstance(RuntimeEnvironment.getApplication());
		restarted.setNetworkDevices(devices);
		assertEquals(box.deviceLookupKey(), restarted.restoreRemoteInfo());
		devices.addObserver(restarted);
		devices.clear();
		find(devices, "DirecTV DVR Holodeck");
		assertEquals(box.deviceLookupKey(), restarted.get_activeDevice().deviceLookupKey());
		restarted.releasePVRConnection();
	}

	@Test
	public void boxesAddedByHandAreListedOnlyWhenTheyAnswer() throws Exception
	{
		MobileNetworkDevices devices = freshDevices();
		DirecTVBox box = new DirecTVBox(DirecTVDevice.PORT);
		try
		{
			assertNotNull(DirecTVDevice.getVersionInfoForAddress("127.0.0.1"));
			assertNull(DirecTVDevice.getVersionInfoForAddress("127.0.0.2"));
			DirecTVDevice.addManualDevice("127.0.0.2", "Attic");
			DirecTVDevice.addManualDevice("127.0.0.1", "Den");
			assertEquals(2, DirecTVDevice.getManualDevices().size());

			NetworkDevice den = find(devices, "DirecTV DVR Den");
			assertEquals("127.0.0.1", den.address());
			assertEquals(true, den.isManualDevice());
			List<String> names = new ArrayList<String>();
			for (NetworkDevice device : devices.devices().values())
			{
				names.add(device.friendlyName());
			}
			assertEquals(false, names.contains("DirecTV DVR Attic"));
		}
		finally
		{
			box.stop();
		}
	}
}
