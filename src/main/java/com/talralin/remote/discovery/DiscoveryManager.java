/*
 * Starts discovery listeners for a set of device types and filters what they report. For Dish,
 * every UPnP listener is observed by this manager. update keeps only devices whose manufacturer
 * name and URL match the Dish constants, converts them to Device and hands them to the
 * DiscoveryListener. Google TV listeners are started but not observed here, and start stops and
 * discards earlier listeners first.
 */
package com.talralin.remote.discovery;

import android.content.Context;

import com.talralin.android.logging.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.discovery.anymote.AnymoteDeviceListener;
import com.talralin.remote.discovery.upnp.UPnPDevice;
import com.talralin.remote.discovery.upnp.UPnPDeviceListener;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DiscoveryManager implements Observer
{
    private static String LOG_TAG = DiscoveryManager.class.getName();

    private DiscoveryListener listener;
    private Context context;
    private ArrayList<DeviceListener> deviceListeners = new ArrayList<DeviceListener>();

    private static final String Manufacturer = "Dish Network";
    private static final String ModelURL = "dishnetwork.com";

    /**
     * Device callbacks from update run on the thread that notified the manager.
     */
    public interface DiscoveryListener extends EventListener
    {
        public void onError(final Exception ex, final DeviceListener listener);

        public void onDeviceFound(NetworkDevice device);
        public void onDeviceFound(Device device);
    }

    public DiscoveryManager(final Context context, final DiscoveryListener listener)
    {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Start listener(s) for the requested device types. Make sure that
     * previously running listeners are stopped.
     */
    public void start(final DeviceType[] deviceTypes)
    {
        stop();

        for(DeviceType dt : deviceTypes)
        {
            // Types other than GoogleTV and Dish add no listener, so asking only for TiVo starts
            // nothing.
            switch(dt)
            {
                case GoogleTV:
                    deviceListeners.add(new AnymoteDeviceListener(context));
                    break;

                case Dish:
                    List<UPnPDeviceListener> dl = UPnPDeviceListener.deviceListeners(context);
                    for(UPnPDeviceListener le : dl)
                    {
                        le.addObserver(this);
                        deviceListeners.add(le);
                    }
                    break;

                default:
                    break;
            }
        }

        for(int i = 0; i < deviceListeners.size(); i++)
        {
            Logger.Log.v(LOG_TAG, "starting %s", deviceListeners.get(i));
            deviceListeners.get(i).start();
        }
    }

    /**
     * Stop all running listeners
     */
    public void stop()
    {
        for(int i = 0; i < deviceListeners.size(); i++){
            deviceListeners.get(i).stop();
        }
        // Clearing makes the next start build fresh listeners instead of reusing stopped ones.
        deviceListeners.clear();
    }

    private Boolean isValidModel(String model)
    {
        return true;
    }

    /**
     * Handle notifications from UPnPDeviceListener's.
     * @param o
     * @param arg
     */
    @Override
    public void update(Observable o, Object arg)
    {
        // A null argument marks the end of a listener's results and is ignored.
        if( null != arg )
        {
            // Only UPnP listeners are observed here, so the argument is cast to UPnPDevice. Its
            // manufacturer fields must be non-null for the equals calls.
            UPnPDevice d = (UPnPDevice)arg;
            Logger.Log.v(LOG_TAG, "DiscoveryManager notified of %s", d);
            if( d._manufacturer.equals(Manufacturer) &&
                d._manufacturerUrl.equals(ModelURL) &&
                isValidModel(d._deviceType) )
            {
                Device device = Device.fromUPNPDevice(d);
                // Devices whose host cannot be resolved are dropped without a callback.
                if( null == device ) return;
                Logger.Log.v(LOG_TAG, "Found Dish device: %s", device.toString());
                listener.onDeviceFound(device);
            }
        }
    }
}
