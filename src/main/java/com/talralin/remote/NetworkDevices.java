package com.talralin.remote;

import android.content.Context;

import com.talralin.remote.discovery.DeviceListener;
import com.talralin.remote.discovery.upnp.UPnPDeviceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the list of discovered network devices. Device listeners (which are Observables)
 * report devices through update(), and observers of this object are notified in turn.
 */
public class NetworkDevices extends Observable implements Observer {
    /**
     * Held only around setChanged and notifyObservers, so the changed flag and the notification
     * that clears it stay paired across threads.
     */
    final Object syncLock = new Object();
    HashMap<String, NetworkDevice> devices;
    NetworkDevice activeDevice;
    protected Context _context;
    protected static Context theContext = null;
    protected static boolean initialized = false;
    protected static NetworkDevices singleton = null;
    protected Hashtable<String, NetworkDevice> _devices;
    protected ArrayList<DeviceListener> _listeners;
    private static final String LOG_TAG = NetworkDevices.class.getName();

    protected NetworkDevices(Context context) {
        _context = context;
        _listeners = new ArrayList<DeviceListener>();
        _devices = new Hashtable<String, NetworkDevice>();
        
        //Add device listeners here
        ArrayList<UPnPDeviceListener> upnpListeners = UPnPDeviceListener.deviceListeners(context);
		// Only UPnP listeners are registered here; startFindingDevices and stopFindingDevices
		// reach each of them.
		for(UPnPDeviceListener listener : upnpListeners) {
			_listeners.add(listener);
		}	
		
    }

    /**
     * @return The singleton, restarted if it was initialized before.
     */
    public static NetworkDevices reset() {
	Logger.Log.v(LOG_TAG, "reset");
	// Before Initialize has succeeded, this does nothing and returns null. After that, it rebuilds
	// the singleton from the first Context if needed and restarts discovery.
	if(initialized) {
	    Logger.Log.v(LOG_TAG, "reset - initialized");
	    if(singleton == null) {
		singleton = new NetworkDevices(theContext);
	    }
	    singleton.startFindingDevices();
	}
	return singleton;
    }

    public static NetworkDevices Initialize(Context context) {
	// The first non-null Context wins; later calls return the existing singleton and ignore their
	// Context. A null Context before that returns null.
	if(singleton == null && context != null) {
	    theContext = context;
	    singleton = new NetworkDevices(context);
	    initialized = true;
	}
	return singleton;
    }
    
    public static NetworkDevices getInstance() {
    	return singleton;
    }

    public Map<String, NetworkDevice> devices() {
        // A read-only copy taken under the list's lock: discovery threads add devices while a
        // screen walks the list.
        synchronized (_devices) {
            return Collections.unmodifiableMap(new HashMap<String, NetworkDevice>(_devices));
        }
    }

    public NetworkDevice deviceForName(String tivoName) {
        // Keys are deviceLookupKey() values, so the argument must be one of those rather than a
        // display name.
        return (NetworkDevice) _devices.get(tivoName);
    }

    public boolean startFindingDevices() {
        return startFindingDevices(-1);
    }

    public boolean startFindingDevices(int timeoutInMilliseconds) {
        Logger.Log.v(LOG_TAG, "startFindingDevices");
    	for ( DeviceListener listener : _listeners ) {
    	    Logger.Log.v(LOG_TAG, "starting "+listener);
            listener.startFindingDevices(timeoutInMilliseconds);
        }
    	return true;
    }

    public boolean stopFindingDevices() {
        Logger.Log.v(LOG_TAG, "stopFindingDevices");
    	for ( DeviceListener listener : _listeners ) {
            listener.stopFindingDevices();
    	}
        return true;
    }

    /** Only logs the requested channel change; no device is tuned here. */
    public void setChannelByNameForce(String channelName, boolean allowProhibitiveOps) {
        Logger.Log.v(LOG_TAG, "tuning to %s and %s forcing change", channelName, allowProhibitiveOps ? "":"not");
    }


    public void clear() {
        if( _devices != null ) {
            _devices.clear();
        }
    }

    /**
     * This is invoked by listeners (which are Observables) when they have a device to share.
     * New devices get their name and command delay restored from, or saved to, the shared
     * preferences before they are added to the list; observers are then notified.
     */
    @Override
    public void update(java.util.Observable observable, Object data) {
    	try {
            NetworkDevice device = (NetworkDevice)data;
            if (device == null) {
                // hey, they sent us a null, it happens
		Logger.Log.v(LOG_TAG, "update, no device");
            } else {
                if(device.getContext() == null) {
		    Logger.Log.v(LOG_TAG, "setting device context");
                    device.setContext(_context);
                }
		
                Logger.Log.v(LOG_TAG, "NetworkDevices notified of "+device);

                synchronized(_devices) {
                    // make sure that we don't replay ourselves a device which already has info set up in the preferences
                    if(!_devices.containsKey(device.deviceLookupKey())) {
                        // the basic device was not found in the list
			
                        String name = device.getFriendlyName();
                        // With no stored name, the registered name becomes the friendly name and
                        // is persisted under keyForFriendlyName.
                        if ( name == null ) {
                            device.saveFriendlyName(device._registeredName);
                        } else {
                            device.setFriendlyName(name);
                        }
                        double delay = device.getCommandDelay();
                        // A delay of 0.0 is taken as none stored, and the device's current delay
                        // is written out.
                        if(0.0 == delay) {
                            device.saveCommandDelay(device._commandDelay);
                        } else {
                            device.setCommandDelay(delay);
                        }
                        // Every stored device ends up with this collection's Context, replacing
                        // any it already had.
                        device.setContext(_context);
                        // On a duplicate key the first instance is kept, and a later one with the
                        // same key is not stored.
                        _devices.put(device.deviceLookupKey(), device);
                    }

                }//lock
                synchronized(syncLock) {
                        setChanged();//so notifyObservers will do its thing!
                        Logger.Log.v(LOG_TAG, "notifying %d observers",countObservers());
			// Observers get the incoming object, even when it was a duplicate that was not stored.
			notifyObservers(data);
                }
            }// if null
    	} catch (ClassCastException cce) {
    	    // Data that is not a NetworkDevice is logged and otherwise ignored.
    	    Logger.Log.v(LOG_TAG, "update not passed a device:%s", data);
            com.talralin.android.logging.Logger.Log.logException(LOG_TAG, cce);
    	}
    }// update
    
    public void setContext(Context context) {
        _context = context;
    }
}
