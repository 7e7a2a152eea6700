package com.talralin.android.utility;

import android.content.Context;

import com.talralin.android.mobile.R;
import com.talralin.remote.RemoteDeviceManager;

/**
 * App-wide state and switches shared by the remote-control code.
 */
public class BtvUtils
{
	private static volatile boolean applicationReadyForPINInput = false;
	private static Context context;
	private static RemoteDeviceManager remoteManager;

	/**
	 * Stores the application context that the settings are read with. The apps call it at start.
	 */
	public static synchronized void setContext(Context c)
	{
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	/**
	 * The one remote manager, created on first use. A null context uses the stored one.
	 */
	public static synchronized RemoteDeviceManager getRemoteManager(Context c)
	{
		if (c != null && context == null)
		{
			setContext(c);
		}
		if (remoteManager == null)
		{
			remoteManager = RemoteDeviceManager.newInstance(context);
		}
		return remoteManager;
	}

	/**
	 * The shipped use_remote_simulators setting: discovery then yields the devices simulated on
	 * this machine. False before a context is stored.
	 */
	public static boolean useRemoteSimulators()
	{
		return context != null && context.getResources().getBoolean(R.bool.use_remote_simulators);
	}

	/**
	 * True once a screen can ask the user for a device's PIN.
	 */
	public static boolean isApplicationReadyForPINInput()
	{
		return applicationReadyForPINInput;
	}

	public static void setApplicationReadyForPINInput(boolean ready)
	{
		applicationReadyForPINInput = ready;
	}
}
