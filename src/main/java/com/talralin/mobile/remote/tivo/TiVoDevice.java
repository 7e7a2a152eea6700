/*
 * Drives a TiVo box over a plain-text TCP control connection and pulls its recordings list over
 * HTTPS. Friendly button names are looked up in a static table of IRCODE lines, while channel
 * changes and the Now Playing jump are queued on the inherited worker thread; sendCommand writes
 * any command line to the shared _socket and rebuilds it on I/O errors. setupSocket opens that
 * socket from the "host:port" string in _address, then starts a background getRecordings and tells
 * the listener the remote is ready. The per-device media access key and last upload time are kept
 * in the "NetworkDeviceInfo" shared preferences, and getRecordings uses both to decide whether to
 * query the Now Playing container.
 */
package com.talralin.mobile.remote.tivo;

import android.content.Context;
import android.content.SharedPreferences;

import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.KeyAction;
import com.talralin.remote.KeyCode;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class TiVoDevice extends NetworkDevice {
	private static String LOG_TAG = TiVoDevice.class.getSimpleName();
	private static String success = "success";
	private static String failure = "failure";

	private TiVoContainer _container;
	private TiVoContainer container = null;
	/**
	 * Static and shared by every TiVoDevice; several friendly names map to one line, e.g. "HOME"
	 * and "TiVo" both give "IRCODE TIVO\r", and every value ends in a carriage return.
	 */
	private static HashMap<String,String> commands = new HashMap<String,String>();
	/**
	 * True while sendCommand is inside its write and retry loop; getRecordings skips its fetch
	 * when it sees true.
	 */
	private boolean _sendingCommand = false;

	static {
		commands.put("HOME" , "IRCODE TIVO\r");
		commands.put("LIVE" , "IRCODE LIVETV\r");
		commands.put("TV" , "IRCODE LIVETV\r");
		commands.put("RECALL" , "IRCODE ENTER\r");
		commands.put("BACK" , "IRCODE LEFT\r");
		commands.put("PIP" , "IRCODE WINDOW\r");
		commands.put("PLAY" , "IRCODE PLAY\r");
		commands.put("PAUSE" , "IRCODE PAUSE\r");
		commands.put("ADVANCE" , "IRCODE ADVANCE\r");
		commands.put("REPLY" , "IRCODE REPLAY\r");

		commands.put("TiVo" , "IRCODE TIVO\r");
		commands.put("1" , "IRCODE NUM1\r");
		commands.put("2" , "IRCODE NUM2\r");
		commands.put("3" , "IRCODE NUM3\r");
		commands.put("4" , "IRCODE NUM4\r");
		commands.put("5" , "IRCODE NUM5\r");
		commands.put("6" , "IRCODE NUM6\r");
		commands.put("7" , "IRCODE NUM7\r");
		commands.put("8" , "IRCODE NUM8\r");
		commands.put("9" , "IRCODE NUM9\r");
		commands.put("0" , "IRCODE NUM0\r");
		commands.put("C" , "IRCODE CLEAR\r");
		commands.put("E" , "IRCODE ENTER\r");

		commands.put("LIKE" , "IRCODE THUMBSUP\r");
		commands.put("DISLIKE" , "IRCODE THUMBSDOWN\r");

		commands.put("CUp" , "IRCODE CHANNELUP\r");
		commands.put("CDown" , "IRCODE CHANNELDOWN\r");
		commands.put("DUp" , "IRCODE UP\r");
		commands.put("DDown" , "IRCODE DOWN\r");
		commands.put("DLeft" , "IRCODE LEFT\r");
		commands.put("DRight" , "IRCODE RIGHT\r");
		commands.put("DOK" , "IRCODE SELECT\r");

		commands.put("Record" , "IRCODE RECORD\r");
		commands.put(">" , "IRCODE PLAY\r");
		commands.put("||" , "IRCODE PAUSE\r");
		commands.put(">>" , "IRCODE FORWARD\r");
		commands.put("<<" , "IRCODE REVERSE\r");
		commands.put("GUIDE" , "IRCODE GUIDE\r");
		commands.put("> |" , "IRCODE ADVANCE\r");
		commands.put("| <" , "IRCODE REPLAY\r");

		commands.put("Exit" , "IRCODE LIVETV\r");
		commands.put("info" , "IRCODE INFO\r");
		commands.put("zoom" , "IRCODE WINDOW\r");

		commands.put("ALPHA_A" , "IRCODE A\r");
		commands.put("ALPHA_B" , "IRCODE B\r");
		commands.put("ALPHA_C" , "IRCODE C\r");
		commands.put("ALPHA_D" , "IRCODE D\r");

		commands.put("slow" , "IRCODE SLOW\r");
	}

	private String _mediaAccessKey = "YOUR_MEDIA_ACCESS_KEY";

	public TiVoDevice(Context appContext, String host, String friendlyName, int pin) {
		super(appContext, host, friendlyName, pin);
		// Marked authenticated at once because this device has no pairing step; pair() does
		// nothing.
		_authenticated = true;
	}

	public String mediaAccessKey() {
		return _mediaAccessKey;
	}

	/**
	 * Builds the preference key "TiVoMediaAccessKey-" plus the device lookup key, so each box
	 * stores its own media access key.
	 */
	private String keyForMediaAccessKey() {
		String key = String.format("TiVoMediaAccessKey-%s", deviceLookupKey());
		return key;
	}

	/**
	 * Builds the per-device key "LAST_DVR_UPLOAD-" plus the lookup key, under which the last
	 * recordings upload time in milliseconds is read.
	 */
	private String keyForRecordingUploadKey() {
		String key = String.format("LAST_DVR_UPLOAD-%s", deviceLookupKey());
		return key;
	}
	
	public void setMediaAccessKey(String mediaKey)
	{
		// With no context, nothing is stored, not even the in-memory value.
		if (_context != null)
		{
			SharedPreferences preferences = _context.getSharedPreferences("NetworkDeviceInfo", Context.MODE_PRIVATE);
			_mediaAccessKey = mediaKey;
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					Logger.Log.v(LOG_TAG, "writing %s to preferences", mediaKey);
					String key = keyForMediaAccessKey();
					editor.putString(key, mediaKey);
					// commit writes synchronously, so a following getMediaAccessKey reads the new
					// value.
					editor.commit();
				}
				else
				{
					Logger.Log.v(LOG_TAG, "could not get editor for preferences");
				}
			}
			else
			{
				Logger.Log.v(LOG_TAG, "saveRemoteInfo: device not authenticated, will save when authenticated");
			}
		}
		return;
	}
	
	public String getMediaAccessKey()
	{
		if (_context != null)
		{
			SharedPreferences preferences = _context.getSharedPreferences("NetworkDeviceInfo", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				String key = keyForMediaAccessKey();
				// Reloads on every call and defaults to an empty string, so a box with no saved
				// key yields "" rather than the old in-memory value.
				_mediaAccessKey = preferences.getString(key, "");
				
				if (_mediaAccessKey == null)
				{
					Logger.Log.v(LOG_TAG, "found null in preferences for key %s", key);
				}
				else
				{
					Logger.Log.v(LOG_TAG, "found %s in preferences for key %s", _mediaAccessKey, key);
				}
			}
			else 
			{
				Logger.Log.v(LOG_TAG, "restoreRemoteInfo could not obtain preferences object");
			}
		}
		return _mediaAccessKey;
	}
	
	@Override
	public void setIpAddress(String ipAddress)
	{
		int firstComma = ipAddress.indexOf(':');
		boolean didFind = -1 != firstComma;
		if (didFind)
			_address = ipAddress;
		else
			_address = ipAddress + ":31339";
	}

	@Override
	public void setChannel(String name, boolean force) {
		if (_active) {
			// Dots become spaces, e.g. "5.1" is sent as "SETCH 5 1\r"; force picks FORCECH instead
			// of SETCH, and nothing is queued while inactive.
			String modifiedName = name.replace(".", " ");
			if (force) {
				DeviceMessage dm = new DeviceMessage();
				dm._command = "FORCECH " + modifiedName + "\r";
				_workerThread.addCommand(dm);
			} else {
				DeviceMessage dm = new DeviceMessage();
				dm._command = "SETCH " + modifiedName + "\r";
				_workerThread.addCommand(dm);
			}
		}
	}

	@Override
	public String getActualCommand(String friendlyCommand) {
		// Returns null for a name not in the table.
		return commands.get(friendlyCommand);
	}

	/**
	 * Send the command passed in to the device. If expectResult is true a line of
	 * response is read from the device. On an I/O error the socket is set up again
	 * and the command is retried.
	 * @param deviceMessage
	 * @param expectResult
	 * @return success or failure
	 */
	@Override
	public String sendCommand(DeviceMessage deviceMessage, boolean expectResult) {
		String commandToSend = deviceMessage._command;
		String result = failure;
		
		if (!_active) {
			return result;
		}
		if (null == commandToSend) {
			return result;
		}
		// Two retries allow up to three attempts in all, each on a newly built socket.
		int retries = 2;

		// The loop runs only while a socket exists; if a reconnect fails, _socket stays null and
		// the method falls through to return failure.
		while (_socket != null)
		{
			_sendingCommand = true;
			BufferedReader rdr = null;
			try {
				if (expectResult)
					rdr = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
				byte[] cmd = commandToSend.getBytes();
				int len = cmd.length;
				Logger.Log.v(LOG_TAG, "preparing to write " + commandToSend);
				OutputStream out = _socket.getOutputStream();
				out.write(cmd);
				out.flush();
				Logger.Log.v(LOG_TAG, "wrote data to OutputStream");
				if (null != rdr)
				{
					if (!_socket.isInputShutdown())
						result = rdr.readLine();
					Logger.Log.v(LOG_TAG, "sendCommand: reader " + result);
				}
				Logger.Log.v(LOG_TAG, "sendCommand: Sent " + len + " bytes");
				// Once the write succeeds the method reports success; any reply line read is only
				// logged.
				result = success;
			} catch (IOException e) {
				Logger.Log.v(LOG_TAG, "sendCommand: exception attempting to send command to port: " + e.toString());
				if (_socket != null)
				{
					try {
						_socket.close();
					} catch (IOException ex) {
						Logger.Log.v(LOG_TAG, "tried to close socket, " + ex.toString());
					}
					_socket = null;
				}
				// Closing and clearing the socket first lets setupSocket build a fresh one, since
				// it returns early whenever _socket is non-null.
				if (null == _socket) {
					Logger.Log.v(LOG_TAG, "retry");
					setupSocket();
				}
				// When retries run out the loop does not continue, so the failure result is
				// returned below.
				if (retries > 0) {
					// try again on the newly set up socket
					retries--;
					continue;
				}
			}
			_sendingCommand = false;
			return result;
		}
		Logger.Log.v(LOG_TAG, "sendCommand: can't send command because socket not initalized");
		return result;
	}


	/**
	 * Perform whatever tests on the device we can to determine connectivity
	 * @return true if successful
	 */
	@Override
	public Boolean testConnection() {
		// Sends a harmless SETCH without reading a reply; the result is true only when sendCommand
		// reports success.
		Boolean result = true;
		DeviceMessage dm = new DeviceMessage();
		dm._command = "SETCH 999\r";
		String response = sendCommand(dm, false);
		Logger.Log.v(LOG_TAG, "testConnection " + response);
		if (null == response || response.length() == 0 || response.equals(failure)) {
			result = false;
		}
		return result;
	}

	public ArrayList<String> programIds() {
		ArrayList<String> result = null;

		// Loads the container on first use only; once created it is reused even if its load
		// failed.
		if (null == container) {
			initializeContents();
		}
		if (null != container) {
			result = container.programIds();
		}
		return result;
	}

	private Boolean initializeContents() {
		Boolean result = false;

		// Fills the container field, which programIds reads; a fresh container is made on each
		// call.
		container = new TiVoContainer();	// make sure we have an empty TiVoContainer to populate		
		int firstComma = _address.indexOf(':');
		boolean didFind = -1 != firstComma;
		String ipV4 = _address;
		if (didFind) {
			ipV4 = _address.substring(0, firstComma);
		}
		// Only the host part before the colon is used; "%%2F" becomes the escaped "/" of
		// "/NowPlaying" after formatting.
		String urlString = String.format("https://%s/TiVoConnect?Command=QueryContainer&Container=%%2FNowPlaying&recurse=Yes", ipV4);
		URL manifestUrl = null;
		try {
			manifestUrl = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return result;
		}

		Logger.Log.v(LOG_TAG, "Trying to retrieve media contents from " + urlString);

		result = container.loadFromUrl(manifestUrl);
		ArrayList<String> programIds = container.programIds();
		for (String programId : programIds) {
			Logger.Log.v(LOG_TAG, "Program Id " + programId);
		}
		
		return result;
	}

	/**
	 * Connect to the device at _address (ip:port).
	 * If successful, we are connected to the device and ready to go 
	 * On failure status code is left indicating reason for failure
	 * @return true if connected
	 */
	@Override
	public boolean setupSocket() {
		Socket s = null;

		boolean connected = false;
		Logger.Log.v(LOG_TAG, "setupSocket " + _address);
		// An existing socket is taken as connected, so nothing is reopened and no recordings fetch
		// or listener call is made.
		if (null != _socket) {
			Logger.Log.v(LOG_TAG, "setupSocket, _socket not null");
			connected = true;
		} else
		{
			if (null != _address) {
				// Without a colon the port stays 0.
				int portNumber = 0;
				int colon = _address.indexOf(':');
				boolean hasPort = -1 != colon;
				String ipV4Address = _address;

				if (hasPort)
				{
					ipV4Address = _address.substring(0, colon);
					String portString = _address.substring(colon + 1);
					portNumber = Integer.parseInt(portString.trim());
				}
				Inet4Address inetAddress = null;
				try {
					// A name that resolves to a non-IPv4 address fails the cast and is caught by
					// the general handler, returning false.
					inetAddress = (Inet4Address) Inet4Address.getByName(ipV4Address);
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					return connected;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return connected;
				}
					
				SocketAddress remoteAddress = new InetSocketAddress(inetAddress, portNumber);

				s = new Socket();
				try {
					s.setTcpNoDelay(true);
					// The one-second read timeout keeps a reply read in sendCommand from blocking
					// indefinitely.
					s.setSoTimeout(1000); // timeout one second
					s.connect(remoteAddress);
					_active = true;
					connected = true;
					_authenticated = true;
				} catch (ConnectException ce) {
					// Status -2 marks a refused connection and -1 any other I/O failure; in both
					// cases the socket is set to null below.
					_status = -2;
					s = null;
					_active = false;
					ce.printStackTrace();
				} catch (IOException e) {
					s = null;
					_active = false;
					_status = -1;
					e.printStackTrace();
				}
				_socket = s;
				if (_socket != null)
				{
					if (!_socket.isConnected())
					{
						Logger.Log.v(LOG_TAG, "setupSocket failed %s", _socket);
						return false;
					}
				}
			}
			// The recordings fetch runs on its own thread so the HTTPS query does not hold up the
			// caller of setupSocket.
			Thread getRecordingsThread = new Thread(new Runnable() {
				@Override
				public void run() {
					getRecordings();
				}
			});

			if (null != getRecordingsThread)
			{
				Logger.Log.v(LOG_TAG, "starting thread to retrieve TiVo recording info");
				getRecordingsThread.start();
			}
			if (null != getListener())
			{
				Logger.Log.v(LOG_TAG, "setupSocket, notifying listener");
				getListener().onRemoteReady(this);
			}
			else
			{
				Logger.Log.v(LOG_TAG, "setupSocket with no Listener, how did we get here?");
			}
		}
		return connected;
	}

	private static TalraLinRemoteUI _tivoRemoteManager = null;
	/**
	 * Creates one TiVoRemoteManager on first call and returns that same instance for every
	 * TiVoDevice afterwards.
	 */
	private static TalraLinRemoteUI getRemoteActivity() {
		if (_tivoRemoteManager == null) {
			_tivoRemoteManager = new TiVoRemoteManager();
		}
		return _tivoRemoteManager;
	}

	@Override
	public TalraLinRemoteUI getRemoteUIActivity() {
		return getRemoteActivity();
	}

	@Override
	public DeviceSettingsFragment getDeviceSettingsUI() {
		TiVoSettingsFragment result = new TiVoSettingsFragment();
		return result;
	}

	@Override
	public void connect() {
		// Not supported
	}

	@Override
	public void disconnect() {
		// Not supported
	}

	@Override
	public void pair() {
		// Not supported
	}

	@Override
	public void getChannels() {
	}

	@Override
	public void sendKeyCode(KeyCode code, KeyAction action) {
		// Not supported
	}

	@Override
	public void flingUrl(String url) {
		// Not supported
	}

	@Override
	public void play(String url) {
		// Not supported
	}

	/**
	 * recordingId is not used; the box is only sent to its Now Playing list.
	 */
	@Override
	public void playDvrRecording(String recordingId) {
		DeviceMessage dm = new DeviceMessage();
		dm._command = "TELEPORT NOWPLAYING\r";
		_workerThread.addCommand(dm);
	}

	@Override
	public void getRecordings() {
		// Skipped entirely while a command is being sent or retried.
		if (!_sendingCommand)
		{
			// The key saved in the settings; none saved means no fetch.
			getMediaAccessKey();
			if ((null != _mediaAccessKey) && (_mediaAccessKey.length() > 0)) {
				Logger.Log.v(LOG_TAG, "getRecordings for device %s", _registeredName);
				SharedPreferences preferences = _context.getSharedPreferences("NetworkDeviceInfo", Context.MODE_PRIVATE);
				if (preferences != null)
				{
					String keyForTiVoUploadTime = keyForRecordingUploadKey();
					// A missing entry reads as 0, which always allows an upload.
					long lastUploadTime = preferences.getLong(keyForTiVoUploadTime, 0);

					Logger.Log.v(LOG_TAG, "using key %s for TiVo upload time, retrieved %d", keyForTiVoUploadTime, lastUploadTime);

					boolean performUpload = false;
					if (0 != lastUploadTime)
					{
						Calendar cal = new GregorianCalendar();
						long currentTime = cal.getTimeInMillis();
						// 1000 * 60 * 30 = 1,800,000 ms; e.g. a last upload at 10:00 and a current
						// time of 10:20 give 1,200,000 ms, so no upload happens.
						long thirtyMinutes = 1000 * 60 * 30;

						// A stored time later than now is treated as invalid and also blocks the
						// upload.
						if (lastUploadTime > currentTime)
						{
							Logger.Log.v(LOG_TAG, "Not uploading recordings, time seems strange %d %d", lastUploadTime, currentTime);
						}
						else
						{
							long difference = currentTime - lastUploadTime;

							Logger.Log.v(LOG_TAG, "using key %s for TiVo upload time, %d %d diff is %d", keyForTiVoUploadTime, currentTime, lastUploadTime, difference);
							performUpload = difference >= thirtyMinutes;
							if (!performUpload)
							{
								Logger.Log.v(LOG_TAG, "Not uploading recordings, uploaded previously in the last 30 minutes");
							}
						}
					}
					else
					{
						Logger.Log.v(LOG_TAG, "lastUploadTime not found or 0");
						performUpload = true;
					}
					if (!performUpload)
					{
						return;
					}
				}
				else
				{
					Logger.Log.v(LOG_TAG, "failed to retrieve preferences while checking TiVo last DVR upload time");
				}

				_container = new TiVoContainer();	// make sure we have an empty TiVoContainer to populate		

				if (null != _container)
				{
					// The media access key is handed to the container as its password, together
					// with the device name and the upload time key.
					_container.setPassword(_mediaAccessKey);
					_container.setDeviceName(_registeredName);
					_container.setUploadTimeKey(keyForRecordingUploadKey());
					try {
						int firstComma = _address.indexOf(":");
						String ipV4;
						if (-1 == firstComma) {
							ipV4 = _address;
						}
						else
						{
							ipV4 = _address.substring(0, firstComma);
						}
						// Same Now Playing query as initializeContents, built from the host part
						// of _address.
						URL url = new URL(String.format("https://%s/TiVoConnect?Command=QueryContainer&Container=%%2FNowPlaying&Recurse=Yes", ipV4));
						Logger.Log.v(LOG_TAG, "getRecordings: retrieving from %s", url.toString());
						_container._context = _context;
						_container.loadFromUrl(url);		
					} catch (MalformedURLException e) {
						com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
					}
				}
			}
		}
	}

	@Override
	public void ping() {
	}

	@Override
	public void teardownSocket() {
		Logger.Log.v(LOG_TAG, "teardownSocket");
		if (null != _socket) {
			try {
				// Clears authentication before closing, so the flag is false even if close throws.
				_authenticated = false;
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_socket = null;
		}
	}

	@Override
	public void setSecret(String secret)
	{
	}
}
