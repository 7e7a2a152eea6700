/*
 * Takes UPnPDevice records from a discovery listener and keeps those whose type is the MediaServer
 * URN and whose manufacturer equals "directv", ignoring case. Each kept device must answer a
 * version request before it is built into a DirecTVDevice and passed on to this observer's own
 * observers. A null notification instead publishes a simulated device, but only when remote
 * simulators are switched on.
 */
package com.talralin.mobile.remote.discovery.directv;

import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.directv.DirecTVDevice;
import com.talralin.remote.Logger;
import com.talralin.remote.discovery.upnp.UPnPDevice;
import com.talralin.remote.discovery.upnp.UPnPObserver;

import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpResponse;

public class DirecTVUPnPObserver extends UPnPObserver implements Observer
{
	private static final String LOG_TAG = DirecTVUPnPObserver.class.getName();

	/**
	 * This is the generic UPnP media-server type, so the manufacturer check below is also needed
	 * to pick out these devices.
	 */
	public static final String DIRECTV_DEVICE = "urn:schemas-upnp-org:device:MediaServer:1";

	public DirecTVUPnPObserver()
	{
		super();
	}
	
	public void update(Observable observable, Object data)
	{
		if (data != null)
		{
			UPnPDevice device = (UPnPDevice) data;
			Logger.Log.v(LOG_TAG, "update %s observers %d", device, this.countObservers());

			if (device._deviceType.equals(DIRECTV_DEVICE))
			{
				if (device._manufacturer.equalsIgnoreCase("directv"))
				{
					// A blocking network request made on the notifying thread; for manual devices
					// that is the listener's background thread.
					HttpResponse response = DirecTVDevice.getVersionInfoForAddress(device._ipAddress);
					if (response != null)
					{
						com.talralin.android.logging.Logger.Log.v(LOG_TAG, response.getStatusLine().toString());

						// If _direcTVHMC is "Den", the friendly name is "DirecTV DVR Den". The
						// registered name becomes "<modelDescription>:<uuid>" when a uuid is
						// present and otherwise falls back to the friendly name.
						String friendlyName = String.format("DirecTV DVR %s", device._direcTVHMC);
						String registeredName = friendlyName;
						if (device._uuid != null)
						{
							registeredName = String.format("%s:%s", device._modelDescription, device._uuid);
						}
				
						DirecTVDevice remoteDevice = new DirecTVDevice(_context, device._ipAddress, registeredName, 55000);
						remoteDevice.saveFriendlyName(friendlyName);
						// The manual flag is carried over so that the settings screen can enable
						// delete for this device.
						remoteDevice.setIsManualDevice(device._manualDevice);

						setChanged();
						notifyObservers(remoteDevice);
					}
				}			
			}
		}
		else
		{
			if (BtvUtils.useRemoteSimulators())
			{
				DirecTVDevice remoteDevice = new DirecTVDevice(null, "127.0.0.1", "DirecTV DVR Holodeck", 55000);
				setChanged();
				notifyObservers(remoteDevice);
			}
		}
	}
}
