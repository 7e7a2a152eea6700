package com.talralin.mobile.remote.directv;

import static com.talralin.remote.RemoteTestSupport.await;
import static com.talralin.remote.RemoteTestSupport.find;
import static com.talralin.remote.RemoteTestSupport.freshDevices;
import static com.talralin.remote.RemoteTestSupport.host;
import static com.talralin.remote.RemoteTestSupport.select;
import static com.talralin.remote.RemoteTestSupport.showRemote;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.talralin.android.mobile.R;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;

import directv.DirecTVBox;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirecTVDeviceTest
{
	private DirecTVBox box;

	@Before
	public void startBox() throws Exception
	{
		box = new DirecTVBox(DirecTVDevice.PORT);
	}

	@After
	public void stopBox()
	{
		box.stop();
	}

	@Test
	public void remoteKeysAndTuningReachTheBox() throws Exception
	{
		MobileNetworkDevices devices = freshDevices();
		NetworkDevice device = find(devices, "DirecTV DVR Holodeck");
		RemoteDeviceManager manager = select(devices, device);
		FragmentActivity activity = host();
		showRemote(device, manager, activity);

		activity.findViewById(R.id.DirecTVPlayButton).performClick();
		activity.findViewById(R.id.DirecTVVolumeUpButton).performClick();
		activity.findViewById(R.id.DirecTV5Button).performClick();
		activity.findViewById(R.id.DirecTVChannelUpButton).performClick();
		activity.findViewById(R.id.DirecTVFFowardButton).performClick();
		await(() -> box.keys.size() >= 4);
		// The box has no volume key, so that one sends nothing.
		assertEquals(Arrays.asList("play", "5", "chanup", "ffwd"), box.keys);

		manager.get_activeDevice().setChannel("702.1", false);
		await(() -> !box.tunes.isEmpty());
		assertEquals("702-1", box.currentChannel());
		manager.releasePVRConnection();
	}
}
