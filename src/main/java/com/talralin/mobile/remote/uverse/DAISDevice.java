package com.talralin.mobile.remote.uverse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.att.uverseconnected.RemoteKey;
import com.att.uverseconnected.SetTopBox;
import com.att.uverseconnected.SetTopBoxListener;
import com.att.uverseconnected.UVCBaseCommand;
import com.att.uverseconnected.UVCException;
import com.att.uverseconnected.UVCOpenURLCommand;
import com.att.uverseconnected.UVCRemoteButtonCommand;
import com.att.uverseconnected.UVCTuneToChannelNumberCommand;
import com.att.uverseconnected.UVCTuneToURLCommand;
import com.talralin.android.logging.Logger;
import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.KeyAction;
import com.talralin.remote.KeyCode;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDataType;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.util.HashMap;

/**
 * U-verse device, marked authenticated and paired at construction. connect and pair are therefore
 * empty and need not run first. It drives its SetTopBox, which pairs when the device is opened.
 */
public class DAISDevice extends NetworkDevice implements SetTopBoxListener {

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
		commands.put("LIVE", RemoteKey.back);
		commands.put("DEL", RemoteKey.clear);
		commands.put("FForward", RemoteKey.ffwd);
		commands.put("Forward", RemoteKey.skipfwd);
		commands.put("REWIND", RemoteKey.rwd);
		commands.put("INFO", RemoteKey.info);
		commands.put("LAST", RemoteKey.recent);
		commands.put("MENU", RemoteKey.menu);
		commands.put("MUTE", RemoteKey.mute);
		commands.put("POWER", RemoteKey.power);
		commands.put("RECORD", RemoteKey.record);
		commands.put("RECORDEDTV", RemoteKey.recordedtv);
		commands.put("SEL", RemoteKey.select);
		commands.put("STOP", RemoteKey.stop);
		commands.put("VOD", RemoteKey.vod);
	}

	private SetTopBox _setTopBox;
		
	public DAISDevice(Context context, String _address, String friendlyName, int _port) {
		super(context, _address, friendlyName, _port);
		_authenticated = true;
		_paired = true;
	}

	public DAISDevice(Context context, SetTopBox setTopBox) {
		this(context, setTopBox.getIpAddress(), setTopBox.getFriendlyName(), Integer.parseInt(setTopBox.getPort()));
		_setTopBox = setTopBox;
	}

	/**
	 * This device uses no socket: the box is paired, on the main thread where its callbacks run,
	 * and the worker then hands commands to it.
	 */
	protected boolean setupSocket() {
		if (!_setTopBox.isCurrentlyAssociated()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					_setTopBox.Associate(DAISDevice.this);
				}
			});
		}
		return true;
	}
	
	public String sendCommand(NetworkDevice.DeviceMessage _message, boolean makeRawSocketRequest) {
		Logger.Log.v(LOG_TAG, "sendCommand");
		String result = null;
		String command = _message._command;
		Object cmdObject = commands.get(command);
		if (cmdObject instanceof RemoteKey) {
			_setTopBox.sendCommand(new UVCRemoteButtonCommand((RemoteKey) cmdObject));
		}
		// The box's own queue sends it, so the command counts as handed on.
		result = command;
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
		_setTopBox.sendCommand(new UVCTuneToURLCommand(name));
	}

	/**
	 * The passcode of a managed box; pairing starts again with it, on the main thread as in
	 * setupSocket.
	 */
	public void setSecret(String secret) {
		_setTopBox.setPasscode(secret);
		setupSocket();
	}

	public void flingUrl(String url) {
		_setTopBox.sendCommand(new UVCOpenURLCommand(url));
	}

	@Override
	public void setChannel(String channelName, boolean autoTune) {
		_setTopBox.sendCommand(new UVCTuneToChannelNumberCommand(Integer.valueOf(channelName)));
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

	public void onCommandResponse(UVCBaseCommand command) {
	}

	public void onSetTopBoxError(UVCException exception) {
		Logger.Log.v(LOG_TAG, "set-top box error %d", exception.getErrorCode());
		if (getListener() != null) {
			getListener().onError(this, exception);
			// 203: the DCM refused the passcode (a bad nonce), so it is asked for again.
			if (exception.getErrorCode() == 203) {
				getListener().secretRequired(this);
			}
		}
	}

	/**
	 * A managed box asks for its passcode; a paired box is ready; the box's current program is
	 * passed on as a channel change.
	 */
	public void onSTBStateChanged(SetTopBox.STBState state) {
		if (getListener() == null) {
			return;
		}
		if (state == SetTopBox.STBState.AssociateNonce) {
			getListener().secretRequired(this);
		} else if (state == SetTopBox.STBState.AssociateComplete) {
			getListener().onRemoteReady(this);
		} else if (state == SetTopBox.STBState.STBProgramUpdated) {
			onRemoteData(RemoteDataType.ChannelChange, _setTopBox.getCurrentProgram());
		}
	}
}
