package com.talralin.android.mobile.ui.metadata.views;

import static org.junit.Assert.assertEquals;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.MetadataTestCase;
import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.mobile.remote.directv.DirecTVDevice;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;
import com.talralin.remote.RemoteTestSupport;

import directv.DirecTVBox;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramTuningButtonTest extends MetadataTestCase
{
	private DirecTVBox box;

	@After
	public void stopBox()
	{
		if (box != null)
		{
			box.stop();
		}
	}

	@Test
	public void tuneInChecksInAndTunesTheActiveDevice() throws Exception
	{
		box = new DirecTVBox(DirecTVDevice.PORT);
		// The app's one remote manager, new for this test, with the stand-in box active.
		Field manager = BtvUtils.class.getDeclaredField("remoteManager");
		manager.setAccessible(true);
		manager.set(null, null);
		MobileNetworkDevices devices = RemoteTestSupport.freshDevices();
		NetworkDevice device = RemoteTestSupport.find(devices, "DirecTV DVR Holodeck");
		RemoteDeviceManager remote = BtvUtils.getRemoteManager(app);
		remote.setNetworkDevices(devices);
		remote.onDeviceSelected(device.deviceLookupKey());

		// City Desk airs on KNOW, channel 2 of the demo lineup.
		MetadataActivity activity = open(1001, -1);
		waitForFormats(activity, "City Desk");
		waitForText(activity, R.id.tunein_format_channel_no, "2");
		assertEquals("KNOW", text(activity, R.id.tunein_format_text));
		activity.findViewById(R.id.tuneInLayout).performClick();

		RemoteTestSupport.await(() -> "2".equals(box.currentChannel()));
		waitForChecked(activity, R.id.userCheckedInCheckbox, true);
		assertEquals(Arrays.asList(1001L), checkedIn(1001L));
		remote.releasePVRConnection();
	}
}
