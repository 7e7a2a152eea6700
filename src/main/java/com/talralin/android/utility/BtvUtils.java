package com.talralin.android.utility;

import android.content.Context;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Station;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;
import com.talralin.remote.alertdialog.AmazonDialog;
import com.talralin.remote.alertdialog.InternetVideoDialog;
import com.talralin.remote.alertdialog.NetflixDialog;
import com.talralin.remote.alertdialog.YouTubeDialog;

/**
 * App-wide state and switches shared by the remote-control code.
 */
public class BtvUtils
{
	private static final String LOG_TAG = BtvUtils.class.getName();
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

	/**
	 * Views the format on the active device: a live format tunes the first channel of its station,
	 * a DVR format plays its recording there. A URL format asks whether to play it on this device
	 * (its ProgramFormatUrl) or to fling its GoogleTvUrl to the TV, in the dialog of its kind.
	 */
	public static void viewProgramWithFormatTuneIn(Context c, Program program, ProgramFormat format, boolean autoTune)
	{
		RemoteDeviceManager manager = getRemoteManager(c);
		NetworkDevice device = manager.get_activeDevice();
		if (format != null && format.getViewType() == ProgramFormat.ViewType.URL)
		{
			switch (format.getType())
			{
			case Amazon:
				new AmazonDialog(c).show(format.ProgramFormatUrl, format.GoogleTvUrl);
				break;
			case Netflix:
				new NetflixDialog(c).show(format.ProgramFormatUrl, format.GoogleTvUrl);
				break;
			case YouTube:
				new YouTubeDialog(c).show(format.ProgramFormatUrl, format.GoogleTvUrl);
				break;
			default:
				new InternetVideoDialog(c).show(format.ProgramFormatUrl, format.GoogleTvUrl);
				break;
			}
			return;
		}
		if (device == null || format == null)
		{
			Logger.Log.v(LOG_TAG, "viewProgramWithFormatTuneIn: no device or no format for program %d", program.Id);
			return;
		}
		if (format.getViewType() == ProgramFormat.ViewType.DVR)
		{
			manager.playDVRRecording(format.DvrId);
			return;
		}
		Station station = TalraLinClient.getInstance().getCachedStations(false).get(format.StationId);
		if (station != null && station.Channels.size() > 0)
		{
			device.setChannel(station.Channels.get(0).Number, autoTune);
		}
	}
}
