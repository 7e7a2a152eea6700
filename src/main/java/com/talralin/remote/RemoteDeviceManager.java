/*
 * Tracks which discovered network device acts as the remote, and stores that device's lookup key
 * in SharedPreferences so it can be found again. renewPVRConnection restores the remembered key
 * and checks that Wi-Fi is the active network. It then either reopens the remembered device or,
 * when the SSID changed or the device is missing, clears the list and runs discovery for ten
 * seconds. Discovery reports back through update and deviceListChanged, and both lead into
 * updateActiveDevice, which closes the old device, opens the new one and saves it. UI commands
 * reach the device only while one is active.
 */
package com.talralin.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.BtvUtils;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

public class RemoteDeviceManager implements NetworkDevicesListener, OnDeviceSelectedListener, Observer, RemoteManagerListener {
	/**
	 * Preferences file, and the key in it, under which the chosen device's lookup key is stored.
	 */
	private static final String REMOTE_PREFS = "RemotePreferences";
	private static final String REMOTE = "Remote";
	private static final String LOG_TAG = RemoteDeviceManager.class.getName();
	
	/**
	 * Message codes for updateHandler. A Handler built with no arguments binds to the Looper of
	 * the constructing thread, so this manager must be created on a thread that has one.
	 */
	private static final int STOP_FINDING_DEVICES = 2;
	private static final int UPDATE_ACTIVE_DEVICE = 3;
	private OnDeviceSelectedListener mDeviceSelectedListener;
	RemoteDeviceManagerUpdateHandler updateHandler = new RemoteDeviceManagerUpdateHandler();
	class RemoteDeviceManagerUpdateHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg)
		{
			// STOP_FINDING_DEVICES has no break, so after discovery stops it also runs the
			// UPDATE_ACTIVE_DEVICE step for the remembered name.
			switch (msg.what) {
			case STOP_FINDING_DEVICES:
					if (_networkDevices != null) { 
						_networkDevices.deleteObserver(RemoteDeviceManager.this);
						_networkDevices.stopFindingDevices();
					}
			case UPDATE_ACTIVE_DEVICE:
				updateActiveDevice(_remoteName);
				break;
			default:
				break;
			}
		}
	}
	public NetworkDevices getNetworkDevices() {
		return _networkDevices;
	}

	public void setNetworkDevices(NetworkDevices _networkDevices) {
		this._networkDevices = _networkDevices;
	}

	public NetworkDevice get_activeDevice() {
		return _activeDevice;
	}

	public String getActiveDeviceName() {
		return _activeDevice != null ? _activeDevice.friendlyName() : null;
	}

	public void set_activeDevice(NetworkDevice _activeDevice) {
		this._activeDevice = _activeDevice;
	}
	
	
	public void setDeviceSelectedListener(OnDeviceSelectedListener deviceSelectedListener) {
		Logger.Log.v(LOG_TAG,  "setDeviceSelectedListener(%s)", deviceSelectedListener);
		mDeviceSelectedListener = deviceSelectedListener;
	}
    private Context _context;
    private NetworkDevices _networkDevices;
    private NetworkDevice  _activeDevice;
    /**
     * Attached to each device that updateActiveDevice opens or re-opens.
     */
    private NetworkDevice.NetworkDeviceListener mDeviceListener;

    
    public void setDeviceListener(NetworkDevice.NetworkDeviceListener listener) {
    	mDeviceListener = listener;
    } 
    /**
     * Only stored and returned by its accessors; no other method here reads it.
     */
    private boolean _discoveringDevices;
    /**
     * Lookup key of the remembered device, coming from a selection or from preferences; null means
     * no device is remembered.
     */
    private String _remoteName;
    /**
     * SSID seen at construction or at the last search start; renewPVRConnection compares against
     * it to detect a network change.
     */
    private String mWifiNetworkName;

    public RemoteDeviceManager(Context context)
    {
    	// _context is set first because getWiFiName returns null without it.
    	_context = context;
    	mWifiNetworkName = getWiFiName();
    	Logger.Log.v(LOG_TAG, "constructor, connected to %s", mWifiNetworkName);
    }
    
    public static RemoteDeviceManager newInstance(Context context)
    {
    	Logger.Log.v(LOG_TAG, "newInstance");
    	return new RemoteDeviceManager(context);	
    }
    public void setDiscoveringDevices(boolean discoveringDevices){
         _discoveringDevices = discoveringDevices;
    }
    
    public boolean discoveringDevices() { return _discoveringDevices; }
    
    /**
     * Returns null and changes nothing when name or the device list is null. Otherwise it
     * remembers name. If the matching device differs from the active one, it closes the old device
     * and opens the new one. If it is the same device but not yet authenticated, it re-opens it.
     * It returns whatever device is active afterwards. An unknown name leaves the active device as
     * it was, so the result can be non-null yet not match name.
     */
    public NetworkDevice updateActiveDevice(String name)
    {
    	NetworkDevice newDevice = null;
    	if (name == null) {
    		Logger.Log.v(LOG_TAG, "updateActiveDevice, null name");    		
    	} else if (_networkDevices == null) {
    		Logger.Log.v(LOG_TAG, "updateActiveDevice, _networkDevices is null");
    	}  else {
    		_remoteName = name;
    		Logger.Log.v(LOG_TAG, "updateActiveDevice(%s)", name);
    	 newDevice = _networkDevices.deviceForName(name);
    	if (newDevice != null) {
    		if (newDevice != _activeDevice) {
    			if (_activeDevice != null) {
    				Logger.Log.v(LOG_TAG, "updateActiveDevice, closing old device");
    				_activeDevice.closeDevice();
    			}
    			_activeDevice = newDevice;
    			_activeDevice.setListener(mDeviceListener);
    			Logger.Log.v(LOG_TAG, "updateActiveDevice, opening new device");
    			_activeDevice.openDevice();
    			// Nothing is written while the device is unauthenticated; onRemoteReady and
    			// onRemotePaired call this again later.
    			saveRemoteInfo();
    		} else if (!_activeDevice.isAuthenticated()) {
    			_activeDevice.setListener(mDeviceListener);
    			Logger.Log.v(LOG_TAG, "updateActiveDevice, re-opening device");
    			_activeDevice.openDevice();
    		}
    		
    	} else {
    		// Only logs the known keys, to show why the lookup missed.
    		Enumeration<String> keys = _networkDevices._devices.keys(); 
    		while (keys.hasMoreElements()) {
    			String key = keys.nextElement();
    			Logger.Log.v(LOG_TAG, "updateActiveDevice, key = %s", key);
    		}
    	}
    	newDevice = _activeDevice;
    	}
    	return newDevice;
    }
    /**
     * Reads preferences only when no name is held yet, so a name set by a selection takes
     * precedence. Returns null whenever remotes are disabled, even if a name is held.
     */
    public String restoreRemoteInfo() {
    	String result = null;
    	if (!TalraLinClient.getInstance().remotesEnabled()) {
    		Logger.Log.v(LOG_TAG, "restoreRemoteInfo, remotes disabled, not doing anything");	
    	} else {
    		if (_remoteName == null) {
    			SharedPreferences preferences = _context.getSharedPreferences(REMOTE_PREFS, Context.MODE_PRIVATE);
    			if (preferences != null) {
    				_remoteName = preferences.getString(REMOTE, null);
    				Logger.Log.v(LOG_TAG, "found %s in preferences", _remoteName);
    			} else {
    				Logger.Log.v(LOG_TAG, "restoreRemoteInfo could not obtain preferences object");
    			}
    		}	
    		Logger.Log.v(LOG_TAG, "restoreRemoteInfo _remoteName = %s", _remoteName);
    		result = _remoteName;
    	}
    	return result;
    }
    /**
     * Stores the active device's lookup key rather than its friendly name. It does so only when
     * remotes are enabled, a device is active and that device is authenticated.
     */
    private void saveRemoteInfo()
    {
    	if (!TalraLinClient.getInstance().remotesEnabled()) {
    		Logger.Log.v(LOG_TAG, "saveRemoteInfo, remotes disabled, not doing anything");	
    	} else {
    	SharedPreferences preferences = _context.getSharedPreferences(REMOTE_PREFS, Context.MODE_PRIVATE);
    	if (preferences != null && _activeDevice != null) {
    		if (_activeDevice.isAuthenticated()) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			Logger.Log.v(LOG_TAG, "writing %s to preferences", _activeDevice.friendlyName());
    			editor.putString(REMOTE, _activeDevice.deviceLookupKey());
    			editor.commit();    			
    		}
    		else {
    			Logger.Log.v(LOG_TAG, "could not get editor for preferences");
    		}
    		} else {
    			Logger.Log.v(LOG_TAG, "saveRemoteInfo: device not authenticated, will save when authenticated");
    		}
    	} else {
    		
			Logger.Log.v(LOG_TAG, "saveRemoteInfo could not obtain preferences object %s",_activeDevice);
    		}
    	}
    }
     /**
      * Removes the stored key and forgets the name whether or not remotes are enabled; the active
      * device stays open.
      */
     public void clearRemoteInfo() {
	    	SharedPreferences preferences = _context.getSharedPreferences(REMOTE_PREFS, Context.MODE_PRIVATE);
	    	if (preferences != null ) {
	    		SharedPreferences.Editor editor = preferences.edit();
	    		if (editor != null) {
	    			Logger.Log.v(LOG_TAG, "clearing remembered remote from preferences");
	    			editor.remove(REMOTE);
	    			editor.commit();    			
	    		}
	    		else {
	    			Logger.Log.v(LOG_TAG, "could not get editor for preferences");
	    		}
	    	} else {
	    		
				Logger.Log.v(LOG_TAG, "clearRemoteInfo could not obtain preferences object %s",_activeDevice);
	    		}
	    	_remoteName = null;
    }

	public void onRemoteReady(NetworkDevice device) {
		Logger.Log.v(LOG_TAG, "onRemoteReady");
		saveRemoteInfo();
	}
	/**
	 * Pairing reported for any device other than the active one is ignored.
	 */
	public void onRemotePaired(NetworkDevice device) {
		if (device == _activeDevice) {
			saveRemoteInfo();
		}	
	}

	/**
	 * Returns the SSID of the current Wi-Fi connection, or null when there is no context.
	 */
	String getWiFiName() {
		String macAddress = null;
		if (_context != null) {
		WifiManager wifiMgr = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		macAddress = wifiInfo.getSSID();
		}
		else {
			Logger.Log.v(LOG_TAG, "getWiFiName, no context specified, can't get network name");
		}
		Logger.Log.v(LOG_TAG, "getWiFiName %s", macAddress);
		return macAddress;
	}
	
    /**
     * Does nothing when no device list is set. Otherwise it closes the active device so the search
     * result can be opened fresh, and registers for additions. It then queues STOP_FINDING_DEVICES
     * ten seconds ahead on the uptime clock, which is the clock sendEmptyMessageAtTime expects.
     */
    private void startDeviceSearch(boolean clearDeviceList) {
    	Logger.Log.v(LOG_TAG, "startDeviceSearch");	   
    	if (_networkDevices != null) {
    		if (clearDeviceList) {
    			_networkDevices.clear();
    		}
    		if (_activeDevice != null) {
    			_activeDevice.closeDevice();
    			_activeDevice = null;
    		}
    	_networkDevices.addObserver(this);
    	_networkDevices.startFindingDevices();
    	updateHandler.sendEmptyMessageAtTime(STOP_FINDING_DEVICES, (SystemClock.uptimeMillis() + 10000L));
    	
    	}
    }
    /**
     * The active device is always closed first, so when the active network is not Wi-Fi this
     * returns with no device active.
     */
    public void renewPVRConnection() {
    	if (_remoteName == null) {
    		Logger.Log.v(LOG_TAG, "renewPVRConnection => restoreRemoteInfo");
    		restoreRemoteInfo();
    	}
    	if (_activeDevice != null) {
    		_activeDevice.closeDevice();
    			_activeDevice = null;
    	}
    
        ConnectivityManager cm = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean networkIsConnected = ni != null && ni.isConnected();
        boolean networkIsWifi = networkIsConnected && ni.getTypeName().equalsIgnoreCase("wifi");
		boolean startSearchForDevices = false;
		Logger.Log.v(LOG_TAG,"renewPVRConnection wifi is" + (networkIsWifi ? "" : " not") + " connected");
    	if (networkIsWifi) {
    		String newNetworkName = getWiFiName();
    		Logger.Log.v(LOG_TAG,"renewPVRConnection current WiFi SSID is %s,  old SSID is %s",newNetworkName, mWifiNetworkName);
    		 // A search is needed when the SSID is null, when it differs from the stored one
    		 // ignoring case (a null stored SSID counts as different), or when both are empty. For
    		 // example, stored Home and current home skip the search and try the remembered device
    		 // instead.
    		 startSearchForDevices = newNetworkName == null || !newNetworkName.equalsIgnoreCase(mWifiNetworkName) ||
    				 (newNetworkName.length() == 0 && mWifiNetworkName.length() == 0);
    		 
    		    	
        	// With no remembered name and an unchanged SSID, neither branch runs. Because the
        	// active device was cleared above, updateActiveDevice returns null here when the name
        	// is not in the list.
        	if (!startSearchForDevices && _remoteName != null) {
    			if (!(updateActiveDevice(_remoteName) != null)) {
    				Logger.Log.v(LOG_TAG, "renewPVRConnection, found %s, updateActiveDevice in 2 seconds", _remoteName);
    				startSearchForDevices = true;
    			} else {
    				Logger.Log.v(LOG_TAG, "renewPVRConnection, _activeDevice = %s", _activeDevice);
    				if (mDeviceSelectedListener != null && BtvUtils.isApplicationReadyForPINInput()) {
    					mDeviceSelectedListener.onDeviceSelected(_remoteName);
    				}
    			}
    			
    		}
        	if (startSearchForDevices) {
        		Logger.Log.v(LOG_TAG, "Starting search because either network changed or couldn't find active device");
        	mWifiNetworkName = newNetworkName;
			if (_activeDevice != null) {
				_activeDevice.closeDevice();
				_activeDevice = null;
			}
    		// Listeners hear null, meaning nothing is selected during the search, but only once
    		// the app is ready for PIN input.
    		if (mDeviceSelectedListener != null && BtvUtils.isApplicationReadyForPINInput()) {
				mDeviceSelectedListener.onDeviceSelected(null);
			}
			startDeviceSearch(true);
        	}
    	}
    }
    /**
     * Also drops pending stop messages, so a queued one cannot end a later search early.
     */
    public void releasePVRConnection() {
    	Logger.Log.v(LOG_TAG, "releasePVRConnection");
       	if (_activeDevice != null) {
    		_activeDevice.closeDevice();
    			_activeDevice = null;
    	}
      	updateHandler.removeMessages(STOP_FINDING_DEVICES);
      	if (_networkDevices != null) {
    		_networkDevices.deleteObserver(this);
    		_networkDevices.stopFindingDevices();
      	}
    }
    
    public void restoreActiveDevice()
    {
    	updateActiveDevice(_remoteName);
    }
    /**
     * Only logs; no command reaches the device.
     */
    public void changeToChannel(String channel)
    {
		Logger.Log.v(LOG_TAG, "changeToChannel(%s)", channel);
    }
    
    public  void moveMouse(Point p) {
    	if (_activeDevice != null) {
    		_activeDevice.moveMouse(p);
    	}
    }
    /**
     * Unlike updateActiveDevice, this swaps the active reference directly, with no close, open,
     * listener or save. An unknown name sets it to null, and a null name leaves it unchanged.
     */
    public NetworkDevice deviceForName(String name)
    {
    	if (name != null &&  _networkDevices != null) {
    		_activeDevice = _networkDevices.deviceForName(name);
    	}
    	return _activeDevice;
    }
	/**
	 * Posts UPDATE_ACTIVE_DEVICE with no delay, so the lookup runs on the handler's thread;
	 * nothing is posted when no name is remembered.
	 */
	@Override
	public void deviceListChanged() {
		if (_remoteName != null) {
			Logger.Log.v(LOG_TAG, "renewPVRConnection, found %s, updateActiveDevice in 10 seconds", _remoteName);
			updateHandler.sendEmptyMessage( UPDATE_ACTIVE_DEVICE);
		}	
	}
	/**
	 * data is expected to be the newly added NetworkDevice. A failed cast or any other exception
	 * is logged and dropped. Acts only while no device is active and the device's lookup key
	 * matches the remembered one, ignoring case.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try {
			NetworkDevice networkDevice = (NetworkDevice)data;
			Logger.Log.v(LOG_TAG, "update: added new device %s", networkDevice);
			if (_remoteName != null) {
				String name = networkDevice.deviceLookupKey();
				if (_remoteName.equalsIgnoreCase(name) && _activeDevice == null) {
					// The listener is told the device's own key, and only once the app is ready
					// for PIN input.
					updateActiveDevice(_remoteName);
					if (mDeviceSelectedListener != null && BtvUtils.isApplicationReadyForPINInput()) {
						Logger.Log.v(LOG_TAG, "update, notifying device seleced observer");
						mDeviceSelectedListener.onDeviceSelected(name);
					}
				}
			}
		}
		catch (Exception e) {
			Logger.Log.v(LOG_TAG, "Caught exception updating available devices");
			Logger.Log.logException(LOG_TAG, e);
		}
		
	}
	
	/**
	 * True means a device was active and was handed the command, not that the device acted on it.
	 */
	public boolean safeSendCommand(String command) {
		boolean rc = false;
		Logger.Log.v(LOG_TAG, "activeDevice %s safeSendCommand(%s)", _activeDevice, command);	
		if (_activeDevice != null) {
			_activeDevice.sendCommand(command);
			rc = true;
		}		
			return rc;
	}
	@SuppressWarnings("UnusedDeclaration")
	public boolean sendString(String string) {
		boolean rc = false;
		Logger.Log.v(LOG_TAG, "sendString(%s", string);	
		if (_activeDevice != null) {
			_activeDevice.sendString(string);
			rc = true;
		}		
		return rc;
	}
	/**
	 * The bundle gets the friendly name under ActiveDeviceName, while preferences get the lookup
	 * key; nothing is written when no device is active.
	 */
	public void onSaveInstanceState(Bundle bundle)
	{
		if (_activeDevice != null) {
			saveRemoteInfo();
			bundle.putString("ActiveDeviceName", _activeDevice.friendlyName());
		}
	}
	public void playDVRRecording(String dvrData) {
		if (_activeDevice != null) {
			_activeDevice.playDvrRecording(dvrData);
		}		
		
	}
	public void flingUrlToDevice(String url) {	
		if (_activeDevice != null) {
			_activeDevice.flingUrlToDevice(url);
		}
	}
	
	@Override
	public void onDeviceSelected(String name) {
		Logger.Log.v(LOG_TAG, "onDeviceSelected(%s)", name);	
		BtvUtils.setApplicationReadyForPINInput(true);
		_remoteName = name; 
		updateActiveDevice(name);
		if (mDeviceSelectedListener != null) {
			mDeviceSelectedListener.onDeviceSelected(name);
		}
	}
	@Override
	public void onDeviceSelectionPaused() {
		Logger.Log.v(LOG_TAG, "onDeviceSelectionPaused");	
		if (mDeviceSelectedListener != null) {
			mDeviceSelectedListener.onDeviceSelectionPaused();
		}
	}
}
