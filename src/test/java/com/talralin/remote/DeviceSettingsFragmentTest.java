package com.talralin.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.talralin.api.R;
import com.talralin.mobile.remote.samsung.SamsungDevice;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsFragmentTest
{
	/** Opens the device's settings screen as the remote does, enters the name and delay (null leaves the delay shown), and taps Done. */
	private static FragmentActivity save(NetworkDevice device, String name, String delay)
	{
		FragmentActivity activity = RemoteTestSupport.host();
		DeviceSettingsFragment settings = device.getDeviceSettingsUI();
		settings.setTargetDevice(device);
		activity.getSupportFragmentManager().beginTransaction().add(com.talralin.android.mobile.R.id.remote_view, settings)
			.addToBackStack(null).commit();
		shadowOf(Looper.getMainLooper()).idle();

		((EditText) activity.findViewById(R.id.device_settings_friendlyname_string)).setText(name);
		if (delay != null)
			((EditText) activity.findViewById(R.id.device_settings_command_delay_string)).setText(delay);
		activity.findViewById(R.id.device_settings_done_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void nameAndCommandDelayAreSavedPerDevice() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		NetworkDevice device = new SamsungDevice(app, "127.0.0.1", "Den TV", 55000);
		device.setFriendlyName("Den TV");
		save(device, "Living Room TV", "1.5");

		NetworkDevice again = new SamsungDevice(app, "127.0.0.1", "Den TV", 55000);
		assertEquals("Living Room TV", again.getFriendlyName());
		assertEquals(1.5, again.getCommandDelay(), 0.0);
		assertEquals(null, new SamsungDevice(app, "127.0.0.1", "Attic TV", 55000).getFriendlyName());
	}

	@Test
	public void inACommaDecimalLocaleTheDelayShownIsSavedAndReadBack() throws Exception
	{
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			Application app = RuntimeEnvironment.getApplication();
			NetworkDevice device = new SamsungDevice(app, "127.0.0.1", "Den TV", 55000);
			assertEquals(0, save(device, "Living Room TV", null).getSupportFragmentManager().getBackStackEntryCount());
			save(device, "Living Room TV", "1.5");
			assertEquals(1.5, new SamsungDevice(app, "127.0.0.1", "Den TV", 55000).getCommandDelay(), 0.0);
		} finally {
			Locale.setDefault(locale);
		}
	}
}
