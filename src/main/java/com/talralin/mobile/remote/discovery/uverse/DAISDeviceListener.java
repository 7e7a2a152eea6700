package com.talralin.mobile.remote.discovery.uverse;

import android.content.Context;

import com.att.uverseconnected.SetTopBox;
import com.att.uverseconnected.UVCException;
import com.att.uverseconnected.UverseConnectedListener;
import com.att.uverseconnected.UverseConnectedManager;
import com.talralin.android.logging.Logger;
import com.talralin.mobile.remote.uverse.DAISDevice;
import com.talralin.remote.discovery.DeviceListener;
import com.talralin.remote.discovery.DeviceType;

import java.util.Iterator;

/**
 * Device listener for U-verse: the set-top boxes the DCM server lists are reported as DAISDevices,
 * and a null marks the end of the list.
 */
public class DAISDeviceListener extends DeviceListener implements UverseConnectedListener
{
	private static final String LOG_TAG = DAISDeviceListener.class.getName();

	private final Context _context;

	public DAISDeviceListener(Context context)
	{
		_context = context;
	}

	@Override
	public DeviceType getType()
	{
		return DeviceType.Uverse;
	}

	@Override
	public void start()
	{
		try
		{
			UverseConnectedManager manager = UverseConnectedManager.getUverseConnectedManager(_context);
			manager.addListener(this);
			manager.startDiscovery();
		}
		catch (UVCException e)
		{
			Logger.Log.e(LOG_TAG, "U-verse discovery not started: " + e.getMessage());
		}
	}

	@Override
	public void stop()
	{
		try
		{
			UverseConnectedManager manager = UverseConnectedManager.getUverseConnectedManager(_context);
			// The DCM session stays open: pairing the box picked from the list needs it.
			manager.removeListener(this);
		}
		catch (UVCException e)
		{
			Logger.Log.e(LOG_TAG, "U-verse discovery not stopped: " + e.getMessage());
		}
	}

	public void onSTBListReady(Iterator<SetTopBox> setTopBoxes)
	{
		while (setTopBoxes.hasNext())
		{
			setChanged();
			notifyObservers(new DAISDevice(_context, setTopBoxes.next()));
		}
		setChanged();
		notifyObservers(null);
	}

	public void onDiscoveryStateChanged(UverseConnectedManager.DiscoveryState state)
	{
		Logger.Log.v(LOG_TAG, "U-verse discovery: %s", state);
	}

	public void onLibraryError(UVCException error)
	{
		Logger.Log.e(LOG_TAG, "U-verse library error " + error.getErrorCode() + ": " + error.getMessage());
	}
}
