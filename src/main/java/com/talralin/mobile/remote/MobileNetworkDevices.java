package com.talralin.mobile.remote;

import android.content.Context;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.directv.DirecTVDevice;
import com.talralin.mobile.remote.discovery.directv.DirecTVDeviceListener;
import com.talralin.mobile.remote.discovery.directv.DirecTVUPnPObserver;
import com.talralin.mobile.remote.discovery.uverse.DAISDeviceListener;
import com.talralin.mobile.remote.samsung.SamsungDevice;
import com.talralin.mobile.remote.tivo.TiVoDevice;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.NetworkDevices;
import com.talralin.remote.discovery.DeviceListener;
import com.talralin.remote.discovery.anymote.AnymoteDeviceListener;
import com.talralin.remote.discovery.upnp.UPnPDevice;
import com.talralin.remote.discovery.upnp.UPnPDeviceListener;
import com.talralin.remote.discovery.upnp.UPnPObserver;

import java.util.Observable;

/**
 * The phone app's device list: joins each kind of device's discovery to the list. It is also the
 * list NetworkDevices.getInstance() returns.
 */
public class MobileNetworkDevices extends NetworkDevices
{
	private static final String LOG_TAG = MobileNetworkDevices.class.getName();
	/** The port a Samsung TV takes remote keys on. */
	private static final int SAMSUNG_PORT = 55000;

	protected MobileNetworkDevices(Context context)
	{
		super(context);
		DirecTVDevice.setApplicationContext(context);
		addDiscovery();
	}

	/**
	 * Creates the list the first time, with the application's context; later calls return it.
	 */
	public static synchronized MobileNetworkDevices initialize(Context context)
	{
		if (singleton == null && context != null)
		{
			Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			theContext = appContext;
			singleton = new MobileNetworkDevices(appContext);
			initialized = true;
		}
		return (MobileNetworkDevices) singleton;
	}

	/**
	 * The list, created with this context if initialize has not run; null only without either.
	 */
	public static MobileNetworkDevices getInstance(Context context)
	{
		return initialize(context);
	}

	/**
	 * The Wi-Fi network changed: discovery stops, and its listeners are made again for the new
	 * network's local addresses. The next search (renewPVRConnection) starts them.
	 */
	public void networkConnectionChanged()
	{
		Logger.Log.v(LOG_TAG, "networkConnectionChanged");
		stopFindingDevices();
		_listeners.clear();
		_listeners.addAll(UPnPDeviceListener.deviceListeners(_context));
		addDiscovery();
	}

	/**
	 * Each kind of device registers its discovery here.
	 * <ul>
	 * <li>A listener that reports UPnPDevices goes through observe(listener, observer), with the
	 * UPnPObserver that turns them into NetworkDevices.</li>
	 * <li>A listener that reports NetworkDevices itself (such as AnymoteDeviceListener) is observed
	 * by this list directly: listener.addObserver(this); _listeners.add(listener);</li>
	 * </ul>
	 */
	private void addDiscovery()
	{
		// DirecTV: UPnP media servers and the boxes added by hand; the observer keeps the boxes
		// that answer.
		observe(new DirecTVDeviceListener(_context), new DirecTVUPnPObserver());
		// TiVo and Samsung: UPnP root devices.
		observe(new UPnPDeviceListener(_context), new TiVoSamsungObserver());
		// Google TV: the Anymote listener reports AnymoteDevices itself.
		AnymoteDeviceListener anymote = new AnymoteDeviceListener(_context);
		anymote.addObserver(this);
		_listeners.add(anymote);
		// U-verse: the DCM server lists the boxes; the listener reports DAISDevices itself.
		DAISDeviceListener uverse = new DAISDeviceListener(_context);
		uverse.addObserver(this);
		_listeners.add(uverse);
	}

	private void observe(DeviceListener listener, UPnPObserver observer)
	{
		observer._context = _context;
		listener.addObserver(observer);
		observer.addObserver(this);
		_listeners.add(listener);
	}

	/**
	 * Turns UPnP root devices made by TiVo or Samsung into their devices. In simulator mode the end
	 * of a search (null) yields a TiVo and a Samsung TV on this machine, at the ports of the
	 * settings.
	 */
	private static class TiVoSamsungObserver extends UPnPObserver
	{
		@Override
		public void update(Observable observable, Object data)
		{
			if (data == null)
			{
				if (BtvUtils.useRemoteSimulators())
				{
					TiVoDevice tivo = new TiVoDevice(_context, "127.0.0.1", "TiVo Holodeck", 0);
					tivo.setIpAddress("127.0.0.1:" + _context.getResources().getInteger(R.integer.tivo_port));
					report(tivo);
					report(new SamsungDevice(_context, "127.0.0.1", "Samsung Holodeck",
							_context.getResources().getInteger(R.integer.samsung_port)));
				}
				return;
			}
			UPnPDevice device = (UPnPDevice) data;
			String manufacturer = device._manufacturer != null ? device._manufacturer.toLowerCase() : "";
			if (manufacturer.startsWith("tivo"))
			{
				TiVoDevice tivo = new TiVoDevice(_context, device._ipAddress, device._friendlyName, 0);
				tivo.setIpAddress(device._ipAddress);
				report(tivo);
			}
			else if (manufacturer.startsWith("samsung"))
			{
				SamsungDevice samsung = new SamsungDevice(_context, device._ipAddress, device._friendlyName, SAMSUNG_PORT);
				if (device._modelName != null)
				{
					samsung.setModelName(device._modelName);
				}
				report(samsung);
			}
		}

		private void report(NetworkDevice device)
		{
			setChanged();
			notifyObservers(device);
		}
	}
}
