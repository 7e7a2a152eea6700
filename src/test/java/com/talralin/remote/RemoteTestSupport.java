package com.talralin.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.mobile.R;
import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Test helpers: a fresh device list in simulator mode, waiting on devices, a remote screen. */
public class RemoteTestSupport
{
	/** A new device list (statics outlive a test), with the client the remote manager asks. */
	public static MobileNetworkDevices freshDevices() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		TalraLinClient.init(app);
		BtvUtils.setContext(app);
		// Wi-Fi on loopback (127.0.0.1/8; DhcpInfo keeps the first octet in the lowest byte).
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		NetworkDevices.singleton = null;
		return MobileNetworkDevices.Initialize_2(app);
	}

	/** Searches, and returns the device listed under this name. */
	public static NetworkDevice find(NetworkDevices devices, final String friendlyName) throws Exception
	{
		devices.startFindingDevices();
		final NetworkDevice[] found = new NetworkDevice[1];
		await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				for (NetworkDevice device : devices.devices().values())
				{
					if (friendlyName.equals(device.friendlyName()))
					{
						found[0] = device;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Waits for the condition, moving the clock the command delays are measured by. */
	public static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			if (condition.call())
			{
				return;
			}
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		fail("condition not met");
	}

	/** An activity holding the remote area, remote_view. */
	public static FragmentActivity host()
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout remoteView = new FrameLayout(activity);
		remoteView.setId(R.id.remote_view);
		activity.setContentView(remoteView);
		return activity;
	}

	/** Shows the device's remote as its navigation's "Remote" button does. */
	public static void showRemote(NetworkDevice device, RemoteManagerListener manager, FragmentActivity activity)
	{
		TalraLinRemoteUI ui = device.getRemoteUIActivity();
		ui.setManager(manager);
		ui.setFragmentParams(activity.getSupportFragmentManager(), R.id.remote_view);
		Button remote = new Button(activity);
		remote.setText("Remote");
		ui.onNavigationClick(remote);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects the device as the device list does, making it the active one. */
	public static RemoteDeviceManager select(NetworkDevices devices, NetworkDevice device)
	{
		RemoteDeviceManager manager = RemoteDeviceManager.newInstance(RuntimeEnvironment.getApplication());
		manager.setNetworkDevices(devices);
		manager.onDeviceSelected(device.deviceLookupKey());
		return manager;
	}
}
