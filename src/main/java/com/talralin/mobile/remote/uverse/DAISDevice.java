package com.talralin.mobile.remote.uverse;

import android.content.Context;

import com.att.uverseconnected.RemoteKey;
import com.talralin.android.logging.Logger;
import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.KeyAction;
import com.talralin.remote.KeyCode;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.util.HashMap;

/**
 * U-verse device, marked authenticated and paired at construction. connect and pair are therefore
 * empty and need not run first.
 */
public class DAISDevice extends NetworkDevice {

	private static final String LOG_TAG = DAISDevice.class.getName();
	/**
	 * Maps command names to RemoteKey values. It is filled once at class load and shared by every
	 * instance.
	 */
	private static HashMap<String,Object> commands = new HashMap<String,Object>();

	static {
		commands.put("CDown", RemoteKey.channeldown);
		commands.put("CUp", RemoteKey.channelup);
		commands.put("VUp", RemoteKey.volumeup);
		commands.put("VDown", RemoteKey.volumedown);
		commands.put("0", RemoteKey.zero);
		commands.put("1", RemoteKey.one);
		commands.put("2", RemoteKey.two);
		commands.put("3", RemoteKey.three);
		commands.put("4", RemoteKey.four);
		commands.put("5", RemoteKey.five);
		commands.put("6", RemoteKey.six);
		commands.put("7", RemoteKey.seven);
		commands.put("8", RemoteKey.eight);
		commands.put("9", RemoteKey.nine);
		commands.put("Enter", RemoteKey.enter);
		commands.put("DUp", RemoteKey.up);
		commands.put("DLeft", RemoteKey.left);
		commands.put("DDown", RemoteKey.down);
		commands.put("DRight", RemoteKey.right);
		// The three ALPHA keys map to the red, green and yellow color keys.
		commands.put("ALPHA_A", RemoteKey.red);
		commands.put("ALPHA_B", RemoteKey.green);
		commands.put("ALPHA_C", RemoteKey.yellow);
		commands.put("GUIDE", RemoteKey.guide);
		commands.put("ADVANCE", RemoteKey.skipfwd);
		commands.put("REPLAY", RemoteKey.skipback);
		commands.put("PLAY", RemoteKey.play);
		commands.put("PAUSE", RemoteKey.pause);
	}
		
	public DAISDevice(Context context, String _address, String friendlyName, int _port) {
		super(context, _address, friendlyName, _port);
		_authenticated = true;
		_paired = true;
	}

	/**
	 * This device uses no socket, so setup always reports false.
	 */
	protected boolean setupSocket() {
		return false;
	}
	
	public String sendCommand(NetworkDevice.DeviceMessage _message, boolean makeRawSocketRequest) {
		Logger.Log.v(LOG_TAG, "sendCommand");
		String result = null;
		String command = _message._command;
		Object cmdObject = commands.get(command);
		if (cmdObject.getClass().isInstance(String.class)) {
		}
		// Always returns null: the looked-up key is never sent.
		return result;
	}
	
	public void connect() {
	}
	
	public void pair() {
	}

	/**
	 * Returns the key name unchanged, with no RemoteKey translation.
	 */
	public String getActualCommand(String _key) {
		String result = null;
		Logger.Log.v(LOG_TAG, "getActualCommand");
		result = _key;
		return result;
	}

	public void sendKeyCode(KeyCode keyCode, KeyAction action) {
	}

	public void disconnect() {
	}
	
	/**
	 * A single DAISDeviceManager is created on first request and shared by all DAIS devices.
	 */
	static private TalraLinRemoteUI _daisRemoteManager = null;
	
	static private TalraLinRemoteUI getRemoteActivity() {
		if (_daisRemoteManager == null) {
			_daisRemoteManager = new DAISDeviceManager();
		}
		return _daisRemoteManager;
	}

	public void getChannels() {
	}

	public void getRecordings() {
	}

	public void play(String name) {
	}

	public void setSecret(String secret) {
	}

	public void flingUrl(String url) {
	}

	@Override
	public TalraLinRemoteUI getRemoteUIActivity() {
		return getRemoteActivity();
	}
	
    public DeviceSettingsFragment getDeviceSettingsUI() {
    	// No settings screen is offered for this device.
    	return null;
    }

	public void ping() { }
}
