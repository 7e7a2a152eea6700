/*
 * Device search that runs the inherited discovery with a media-server query and also replays
 * stored manually added devices. Each stored entry is turned into a UPnPDevice and passed to
 * observers, so it goes through the same checks as a discovered device. The replay runs on its own
 * thread after the inherited search has started.
 */
package com.talralin.mobile.remote.discovery.directv;

import android.content.Context;

import com.talralin.android.logging.Logger;
import com.talralin.mobile.remote.directv.DirecTVDevice;
import com.talralin.remote.discovery.upnp.UPnPDevice;
import com.talralin.remote.discovery.upnp.UPnPDeviceListener;

import java.util.ArrayList;
import java.util.HashMap;

public class DirecTVDeviceListener extends UPnPDeviceListener
{
	private static final String LOG_TAG = DirecTVDeviceListener.class.getName();

	public DirecTVDeviceListener(Context context) {
		super(context);
	}

	public String discoveryQuery()
	{
		return DirecTVUPnPObserver.DIRECTV_DEVICE;
	}
	
	public boolean stopFindingDevices()
	{
		boolean success = false;

		Logger.Log.v(LOG_TAG, "stopFindingDevices");
		success = super.stopFindingDevices();		

		return success;
	}

	public boolean startFindingDevices(int searchInterval)
	{
		// true is returned whatever the inherited start does.
		boolean success = true;
		
		super.startFindingDevices(searchInterval);
		
		// Observers are notified on this background thread, so their update runs there too.
		new Thread(new Runnable()
		{
			public void run() {
					ArrayList<HashMap<String, String>> manualDevices = DirecTVDevice.getManualDevices();
					if (manualDevices != null)
					{
						Logger.Log.v(LOG_TAG, "startFindingDevices manualDevice count %d", manualDevices.size());
						for (HashMap<String,String> manualDevice : manualDevices)
						{
							Logger.Log.v(LOG_TAG, "manualDevice %s", manualDevice.toString());
							UPnPDevice device = new UPnPDevice();
							// The type and manufacturer are set so that the observer's filters
							// accept the record. The friendly name is copied into _direcTVHMC
							// because the observer builds its display name from that field.
							device._deviceType = DirecTVUPnPObserver.DIRECTV_DEVICE;
							device._ipAddress = manualDevice.get("IpAddress");
							device._friendlyName = manualDevice.get("FriendlyName");
							device._direcTVHMC = device._friendlyName;
							device._manufacturer = "directv";
							device._manualDevice = true;
							// Observable ignores notifyObservers unless setChanged was called
							// before it, so the pair repeats for each device.
							setChanged();
							notifyObservers(device);
						}
					}
				}

			}).start();		

		return success;
	}
}
