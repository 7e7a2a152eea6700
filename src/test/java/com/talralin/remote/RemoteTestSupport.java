package com.talralin.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.remote.RemoteUIActivity;
import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.MobileNetworkDevices;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test helpers: a fresh device list in simulator mode, waiting on devices, a remote screen, and the
 * app's remote screen with its device list and navigation.
 */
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
		// The app's remote manager too, as at a new start.
		Field manager = BtvUtils.class.getDeclaredField("remoteManager");
		manager.setAccessible(true);
		manager.set(null, null);
		return MobileNetworkDevices.initialize(app);
	}

	/** The remote screen, opened as the settings hub's entry opens it. */
	public static RemoteUIActivity openRemoteScreen()
	{
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(RemoteUIActivity.class, new Intent(app, RemoteUIActivity.class)).setup().get();
	}

	/** The rows of the screen's device list. */
	public static List<String> rows(Activity screen)
	{
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.available_devices_list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
		{
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	/** The row showing this text, as the list makes it. */
	public static View row(Activity screen, String text) throws Exception
	{
		await(() -> rows(screen).contains(text));
		ListView list = (ListView) screen.findViewById(R.id.available_devices_list);
		return list.getAdapter().getView(rows(screen).indexOf(text), null, list);
	}

	/** Taps the list's row showing this text. */
	public static void pick(Activity screen, String text) throws Exception
	{
		ListView list = (ListView) screen.findViewById(R.id.available_devices_list);
		View row = row(screen, text);
		list.performItemClick(row, rows(screen).indexOf(text), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the screen's navigation buttons. */
	public static List<String> navigation(Activity screen)
	{
		ViewGroup bar = (ViewGroup) screen.findViewById(R.id.remote_navigation);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++)
		{
			titles.add(((Button) bar.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/** Taps the navigation button with this title. */
	public static void navigate(Activity screen, String title)
	{
		ViewGroup bar = (ViewGroup) screen.findViewById(R.id.remote_navigation);
		bar.getChildAt(navigation(screen).indexOf(title)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
