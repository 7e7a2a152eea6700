/*
 * Base class for one controllable device. It keeps the Device, that device's name as its id, the
 * Android context, a RemoteKeyManager and a Listener, all given at construction. Connecting,
 * pairing, key sending, playback and listing are left to subclasses, which report their results
 * through the Listener. onRemoteData turns any object into JSON before handing it on.
 */
package com.talralin.remote;

import android.content.Context;

import com.talralin.remote.discovery.Device;
import com.talralin.remote.model.Channel;
import com.talralin.remote.model.Recording;

import java.util.EventListener;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class Remote {
	/**
	 * Defaults to true; this class only stores it and exposes it through getAutoPair and
	 * setAutoPair.
	 */
	private boolean autoPair = true;
	private ObjectMapper mMapper = new ObjectMapper();
	private Remote.Listener listener;
	private Device device;
	private String id;
	private static String LOG_TAG = Remote.class.getName();
	private Context context;
	private RemoteKeyManager keyManager;

	public RemoteKeyManager getKeyManager()
	{
		return keyManager;
	}
	public Remote(Context context, Device device, Remote.Listener callback, RemoteKeyManager keyManager)
	{
		listener = callback;
		this.device = device;
		// The id is read from the device's name once, here, so device must not be null.
		id = device.getName();
		this.context = context;
		this.keyManager = keyManager;
	}
	public Context getContext() {
		return context;
	}
	public Device getDevice()
	{
		return device;
	}	
	public String getKeyStoreName()
	{
		return device.getKeyStoreName();
	}
	
	public String getId() {
		return id;
	}
	public boolean getAutoPair() { return autoPair; }
	public void setAutoPair(boolean value) { autoPair = value; }
	
	public Listener getListener() {
		return listener;
	}

	/**
	 * Serializes object to a JSON string with the shared Jackson mapper and forwards it together
	 * with its scope. Any exception from the mapping or from the listener call is logged and
	 * swallowed, including the one a null listener causes, so the caller never sees a failure.
	 */
	protected void onRemoteData(RemoteDataType scope, Object object) {
		String val;
		try {
			val = mMapper.writeValueAsString(object);
			getListener().onRemoteData(this, scope, val);
		} catch (Exception e) {
			Logger.Log.e(LOG_TAG, "Failed to map remote data to JSON: " + e);
			e.printStackTrace();
		}
	}

	public abstract void connect();

	public abstract void disconnect();

	public abstract void sendKeyCode(KeyCode code, KeyAction action);

	public abstract void setSecret(String secret);

	public abstract void pair();

	public abstract void play(String url);

	public abstract void getRecordings();

	public abstract void getChannels();

	public abstract void flingUrl(String url);

	public abstract void ping();

	/**
	 * Every callback receives the Remote that raised it, so one listener can serve several
	 * remotes.
	 */
	public interface Listener extends EventListener {
		void onRemoteReady(Remote remote);

		void secretRequired(Remote remote);

		void onFlingResult(Remote remote, int code);

		void onRecordingsAdded(Remote remote,
				List<Recording> recordingsAdded);

		void onRecordingsDeleted(Remote remote,
				List<Recording> recordingsDeleted);

		void onGetRecordings(Remote remote, List<Recording> recordings);

		void onGetChannels(Remote remote, List<Channel> channels);

		void onError(Remote remote, Exception error);

		void onRemoteData(Remote remote, RemoteDataType scope, String val);
	}
}
