package com.talralin.mobile.remote.samsung;

import static com.talralin.remote.RemoteTestSupport.await;
import static com.talralin.remote.RemoteTestSupport.find;
import static com.talralin.remote.RemoteTestSupport.freshDevices;
import static com.talralin.remote.RemoteTestSupport.host;
import static com.talralin.remote.RemoteTestSupport.select;
import static com.talralin.remote.RemoteTestSupport.showRemote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.remote.KeyboardRemoteFragment;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import samsung.SamsungTV;

@RunWith(RobolectricTestRunner.class)
public class SamsungDeviceTest
{
	@Test
	public void remoteKeysAndTypedTextReachTheTv() throws Exception
	{
		SamsungTV tv = new SamsungTV(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.samsung_port));
		try
		{
			MobileNetworkDevices devices = freshDevices();
			NetworkDevice samsung = find(devices, "Samsung Holodeck");
			RemoteDeviceManager manager = select(devices, samsung);
			await(() -> tv.remotes.size() == 1);
			assertTrue(tv.remotes.get(0).endsWith(" robolectric"));

			FragmentActivity activity = host();
			showRemote(samsung, manager, activity);
			for (int id : new int[] { R.id.Samsung1Button, R.id.Samsung0Button, R.id.SamsungVolumeUpButton,
					R.id.SamsungStopButton, R.id.SamsungRecordButton, R.id.SamsungFavChButton })
			{
				activity.findViewById(id).performClick();
			}
			await(() -> tv.keys.size() >= 6);
			assertEquals(Arrays.asList("KEY_1", "KEY_0", "KEY_VOLUP", "KEY_STOP", "KEY_RECORD", "KEY_FAVCH"), tv.keys);

			// The keyboard remote sends the whole text after each change.
			KeyboardRemoteFragment keyboard = new KeyboardRemoteFragment(manager);
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.remote_view, keyboard).commit();
			shadowOf(Looper.getMainLooper()).idle();
			EditText text = (EditText) activity.findViewById(R.id.keyboardEditText);
			text.append("5");
			text.append("%");
			await(() -> tv.texts.contains("5%"));
			manager.releasePVRConnection();
		}
		finally
		{
			tv.stop();
		}
	}
}
