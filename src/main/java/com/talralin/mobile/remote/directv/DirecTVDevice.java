package com.talralin.mobile.remote.directv;

import android.content.Context;
import android.content.SharedPreferences;

import com.talralin.android.logging.Logger;
import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.KeyAction;
import com.talralin.remote.KeyCode;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DirecTV receiver, driven through the HTTP interface it serves: /info/getVersion,
 * /remote/processKey and /tv/tune. Boxes added by hand are kept in the preferences.
 */
public class DirecTVDevice extends NetworkDevice
{
	private static final String LOG_TAG = DirecTVDevice.class.getName();

	/** The port discovery hands every box, also used to check an address by hand. */
	public static final int PORT = 55000;
	private static final String MANUAL_DEVICES = "DirecTVManualDevices";
	private static final int TIMEOUT_MILLIS = 3000;

	/** Context of the static members (manual devices): the latest one given. */
	private static Context _storedContext;
	private static TalraLinRemoteUI _direcTVRemoteManager = null;

	/**
	 * The remote's command names and the box's keys. Names not listed, such as the volume keys
	 * that the box lacks, send nothing.
	 */
	private static HashMap<String, String> commands = new HashMap<String, String>();

	static
	{
		commands.put("POWER", "power");
		commands.put("DUp", "up");
		commands.put("DDown", "down");
		commands.put("DLeft", "left");
		commands.put("DRight", "right");
		commands.put("DOK", "select");
		commands.put("REPLAY", "replay");
		commands.put("ADVANCE", "advance");
		commands.put("PLAY", "play");
		commands.put("REWIND", "rew");
		commands.put("FFORWARD", "ffwd");
		commands.put("PAUSE", "pause");
		commands.put("STOP", "stop");
		commands.put("RECORD", "record");
		commands.put("GUIDE", "guide");
		commands.put("ACTIVE", "active");
		commands.put("List", "list");
		commands.put("EXIT", "exit");
		commands.put("BACK", "back");
		commands.put("MENU", "menu");
		commands.put("INFO", "info");
		commands.put("RED", "red");
		commands.put("GREEN", "green");
		commands.put("YELLOW", "yellow");
		commands.put("BLUE", "blue");
		commands.put("CUp", "chanup");
		commands.put("CDown", "chandown");
		commands.put("PREV", "prev");
		commands.put("DASH", "dash");
		commands.put("ENTER", "enter");
		for (int digit = 0; digit <= 9; digit++)
		{
			commands.put(String.valueOf(digit), String.valueOf(digit));
		}
		// Names the gesture remote sends.
		commands.put("HOME", "menu");
		commands.put("RECALL", "prev");
	}

	public DirecTVDevice(Context context, String ip, String registeredName, int port)
	{
		super(context, ip, registeredName, port);
		_authenticated = true;
		_commandDelay = 0.5;
		setApplicationContext(context);
	}

	/**
	 * Stores the context the static members read the preferences with. A null context is ignored.
	 */
	public static synchronized void setApplicationContext(Context context)
	{
		if (context != null)
		{
			_storedContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	/**
	 * Asks the box at ipAddress for its version.
	 * @return the answer, or null when nothing answers there with success
	 */
	public static HttpResponse getVersionInfoForAddress(String ipAddress)
	{
		HttpResponse response = get(String.format("http://%s:%d/info/getVersion", ipAddress, PORT));
		return response != null && response.getStatusLine().getStatusCode() == 200 ? response : null;
	}

	/**
	 * The boxes added by hand, each with "IpAddress" and "FriendlyName"; null without a context.
	 */
	public static ArrayList<HashMap<String, String>> getManualDevices()
	{
		if (_storedContext == null)
		{
			return null;
		}
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		try
		{
			JSONArray devices = new JSONArray(preferences().getString(MANUAL_DEVICES, "[]"));
			for (int i = 0; i < devices.length(); i++)
			{
				JSONObject device = devices.getJSONObject(i);
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("IpAddress", device.getString("IpAddress"));
				entry.put("FriendlyName", device.getString("FriendlyName"));
				result.add(entry);
			}
		}
		catch (JSONException e)
		{
			Logger.Log.logException(LOG_TAG, e);
		}
		return result;
	}

	/**
	 * Remembers a box added by hand; one at the same address is replaced.
	 */
	public static void addManualDevice(String ipAddress, String friendlyName)
	{
		storeManualDevice(ipAddress, friendlyName);
	}

	/**
	 * Forgets the box added by hand at this address.
	 */
	public static void removeManualDevice(String ipAddress)
	{
		storeManualDevice(ipAddress, null);
	}

	/**
	 * Drops the box at ipAddress from the manual list, then adds it under friendlyName unless that
	 * is null.
	 */
	private static void storeManualDevice(String ipAddress, String friendlyName)
	{
		ArrayList<HashMap<String, String>> devices = getManualDevices();
		if (devices == null)
		{
			Logger.Log.v(LOG_TAG, "storeManualDevice, no context to save %s with", ipAddress);
			return;
		}
		JSONArray result = new JSONArray();
		try
		{
			for (HashMap<String, String> device : devices)
			{
				if (!device.get("IpAddress").equals(ipAddress))
				{
					result.put(new JSONObject(device));
				}
			}
			if (friendlyName != null)
			{
				result.put(new JSONObject().put("IpAddress", ipAddress).put("FriendlyName", friendlyName));
			}
		}
		catch (JSONException e)
		{
			Logger.Log.logException(LOG_TAG, e);
		}
		preferences().edit().putString(MANUAL_DEVICES, result.toString()).commit();
	}

	private static SharedPreferences preferences()
	{
		return _storedContext.getSharedPreferences(DEVICE_INFO, Context.MODE_PRIVATE);
	}

	/**
	 * GETs a URL of the box; null when it cannot be reached.
	 */
	private static HttpResponse get(String url)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
		try
		{
			HttpResponse response = client.execute(new HttpGet(url));
			Logger.Log.v(LOG_TAG, "%s answered %s", url, response.getStatusLine());
			// Read whole, so the connection is free and the caller may still read the answer.
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
			return response;
		}
		catch (IOException e)
		{
			Logger.Log.v(LOG_TAG, "%s failed: %s", url, e);
			return null;
		}
	}

	@Override
	public String getActualCommand(String command)
	{
		return commands.get(command);
	}

	/**
	 * Sends a key, or tunes when the message carries a channel ("major" or "major.minor").
	 * @return "success", "failure" when the box refuses, or null when it cannot be reached
	 */
	@Override
	public String sendCommand(DeviceMessage message, boolean receiveReply)
	{
		String url;
		try
		{
			if (message._channel != null)
			{
				String[] parts = message._channel.split("[.-]");
				url = String.format("http://%s:%d/tv/tune?major=%s", _address, _port, URLEncoder.encode(parts[0], "UTF-8"));
				if (parts.length > 1)
				{
					url += "&minor=" + URLEncoder.encode(parts[1], "UTF-8");
				}
			}
			else
			{
				url = String.format("http://%s:%d/remote/processKey?key=%s&hold=keyPress", _address, _port,
						URLEncoder.encode(message._command, "UTF-8"));
			}
		}
		catch (IOException e)
		{
			return "failure";
		}
		HttpResponse response = get(url);
		if (response == null)
		{
			return null;
		}
		return response.getStatusLine().getStatusCode() == 200 ? "success" : "failure";
	}

	/**
	 * Tunes the box. Nothing is sent before the device is opened.
	 */
	@Override
	public void setChannel(String channelName, boolean autoTune)
	{
		if (_workerThread != null && channelName != null)
		{
			DeviceMessage message = new DeviceMessage();
			message._command = "tune";
			message._channel = channelName;
			_workerThread.addCommand(message);
		}
	}

	/**
	 * The box is spoken to over HTTP, so there is no socket to open; the device is ready at once.
	 */
	@Override
	protected boolean setupSocket()
	{
		_active = true;
		if (getListener() != null)
		{
			getListener().onRemoteReady(this);
		}
		return true;
	}

	@Override
	public TalraLinRemoteUI getRemoteUIActivity()
	{
		if (_direcTVRemoteManager == null)
		{
			_direcTVRemoteManager = new DirecTVRemoteManager();
		}
		return _direcTVRemoteManager;
	}

	/**
	 * The DirecTV settings screen.
	 */
	@Override
	public DeviceSettingsFragment getDeviceSettingsUI()
	{
		return new DirecTVSettingsFragment();
	}

	@Override
	public void connect()
	{
	}

	@Override
	public void disconnect()
	{
	}

	@Override
	public void flingUrl(String url)
	{
	}

	@Override
	public void sendKeyCode(KeyCode keyCode, KeyAction action)
	{
	}

	@Override
	public void ping()
	{
	}

	@Override
	public void play(String url)
	{
	}

	@Override
	public void setSecret(String secret)
	{
	}

	@Override
	public void pair()
	{
	}

	@Override
	public void getRecordings()
	{
	}

	@Override
	public void getChannels()
	{
	}
}
