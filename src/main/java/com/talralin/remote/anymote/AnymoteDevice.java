/*
 * Controls a remote device over the Anymote protocol by mapping command names to key codes and
 * sending key, mouse and fling messages through a DeviceWriter on a DeviceConnection. setupSocket
 * readies RemoteKeyManagerV3 and calls authenticate. If that throws and autoPair is on, pair
 * starts a DevicePairer, and the user's code is passed on through setSecret. The listener
 * callbacks do the rest: onAuthenticated starts a DeviceListener, creates the writer and sends a
 * ConnectMessage, while onPaired reopens the device. The alreadyOpen flag is set by openDevice and
 * cleared by teardownSocket or onPaired, and it turns away a second open while a connection is
 * live. Flings and mouse moves are queued on the worker thread as DeviceMessages, and sendCommand
 * knows how to send their FLING and MOVEMOUSE commands.
 */
package com.talralin.remote.anymote;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.KeyAction;
import com.talralin.remote.KeyCode;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteKeyManager;
import com.talralin.remote.anymote.pairing.DevicePairer;
import com.talralin.remote.anymote.protobuf.AnymoteProtos;
import com.talralin.remote.discovery.DeviceType;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

public class AnymoteDevice extends NetworkDevice implements Parcelable, DeviceConnection.Listener, DevicePairer.Listener
{
	private final static String LOG_TAG = "AnymoteDevice";

	/**
	 * Decides whether a failed authenticate in setupSocket falls back to pair; it is true until
	 * setAutoPair changes it.
	 */
	private boolean autoPair = true;
	/**
	 * Set by openDevice and cleared by teardownSocket and onPaired; while it is true, openDevice
	 * returns false without reopening.
	 */
	private boolean alreadyOpen = false;
	/**
	 * Created by authenticate, then closed and nulled by teardownSocket; onAuthenticated takes its
	 * input and output streams.
	 */
	private DeviceConnection connection;
	/**
	 * Reads the connection's input stream; it is started in onAuthenticated and stopped in
	 * teardownSocket.
	 */
	private DeviceListener deviceListener;
	/**
	 * Stays null until onAuthenticated creates it, so key, mouse and fling messages can only go
	 * out after authentication has completed.
	 */
	private DeviceWriter deviceWriter;
	/**
	 * Created by pair and used by setSecret to finish pairing with the user's code; teardownSocket
	 * closes it.
	 */
	private DevicePairer pairer;
	private String id;
	/**
	 * Set through setType and carried across parceling; writeToParcel calls its toString, so it
	 * must be set before the device is parceled.
	 */
	private DeviceType _type;

	// Anymote key codes per command; two-element entries are sent with shift (59) held down
	// and only use their second element.
	private static HashMap<String, int[]> commands = new HashMap<String, int[]>();
	static
	{  
		commands.put("LeftMouse", new int[]{272});
		commands.put("RightMouse", new int[]{273});

		commands.put("DUp", new int[]{19});
		commands.put("DDown", new int[]{20});
		commands.put("DLeft", new int[]{21});
		commands.put("DRight", new int[]{22});
		commands.put("DOK", new int[]{23});

		commands.put("PageUp", new int[]{96});
		commands.put("PageDown", new int[]{97});

		commands.put("ALPHA_A", new int[]{130});
		commands.put("ALPHA_B", new int[]{131});
		commands.put("ALPHA_C", new int[]{128});
		commands.put("ALPHA_D", new int[]{129});

		commands.put("GUIDE", new int[]{122});

		commands.put("VDown", new int[]{25});
		commands.put("VUp", new int[]{24});
		commands.put("Mute", new int[]{91});

		commands.put("Live", new int[]{120});
		commands.put("MENU", new int[]{82});

		commands.put("0", new int[]{7});
		commands.put("1", new int[]{8});
		commands.put("2", new int[]{9});
		commands.put("3", new int[]{10});
		commands.put("4", new int[]{11});
		commands.put("5", new int[]{12});
		commands.put("6", new int[]{13});
		commands.put("7", new int[]{14});
		commands.put("8", new int[]{15});
		commands.put("9", new int[]{16});

		commands.put("ENTER", new int[]{66});
		commands.put("CUp", new int[]{117});
		commands.put("CDown", new int[]{118});
		commands.put("RECALL", new int[]{61});

		//// Transport Controls
		commands.put("Record", new int[]{125});
		commands.put("STOP", new int[]{86});
		commands.put("PLAY", new int[]{126});
		commands.put("PAUSE", new int[]{95});
		commands.put("SLOW", new int[]{85});
		commands.put("FFORWARD", new int[]{90});
		commands.put("REWIND", new int[]{89});
		commands.put("ADVANCE", new int[]{124});
		commands.put("REPLAY", new int[]{123});

		commands.put("Exit", new int[]{4});
		commands.put("HOME", new int[]{3});
		commands.put("BACK", new int[]{4});
		commands.put("SEARCH", new int[]{84});
		commands.put("MENU", new int[]{82});

		commands.put("Live TV", new int[]{120});
		commands.put("TV", new int[]{120});

		commands.put("PIP", new int[]{104});
		commands.put("info", new int[]{103});

		//// A-Z
		commands.put("a", new int[]{29});
		commands.put("b", new int[]{30});
		commands.put("c", new int[]{31});
		commands.put("d", new int[]{32});
		commands.put("e", new int[]{33});
		commands.put("f", new int[]{34});
		commands.put("g", new int[]{35});
		commands.put("h", new int[]{36});
		commands.put("i", new int[]{37});
		commands.put("j", new int[]{38});
		commands.put("k", new int[]{39});
		commands.put("l", new int[]{40});
		commands.put("m", new int[]{41});
		commands.put("n", new int[]{42});
		commands.put("o", new int[]{43});
		commands.put("p", new int[]{44});
		commands.put("q", new int[]{45});
		commands.put("r", new int[]{46});
		commands.put("s", new int[]{47});
		commands.put("t", new int[]{48});
		commands.put("u", new int[]{49});
		commands.put("v", new int[]{50});
		commands.put("w", new int[]{51});
		commands.put("x", new int[]{52});
		commands.put("y", new int[]{53});
		commands.put("z", new int[]{54});

		// Uppercase letters reuse the lowercase codes under shift: "A" maps to {0,29}, so
		// sendCommand sends 59 down, 29 down, 29 up, 59 up.
		commands.put("A", new int[]{0,29});
		commands.put("B", new int[]{0,30});
		commands.put("C", new int[]{0,31});
		commands.put("D", new int[]{0,32});
		commands.put("E", new int[]{0,33});
		commands.put("F", new int[]{0,34});
		commands.put("G", new int[]{0,35});
		commands.put("H", new int[]{0,36});
		commands.put("I", new int[]{0,37});
		commands.put("J", new int[]{0,38});
		commands.put("K", new int[]{0,39});
		commands.put("L", new int[]{0,40});
		commands.put("M", new int[]{0,41});
		commands.put("N", new int[]{0,42});
		commands.put("O", new int[]{0,43});
		commands.put("P", new int[]{0,44});
		commands.put("Q", new int[]{0,45});
		commands.put("R", new int[]{0,46});
		commands.put("S", new int[]{0,47});
		commands.put("T", new int[]{0,48});
		commands.put("U", new int[]{0,49});
		commands.put("V", new int[]{0,50});
		commands.put("W", new int[]{0,51});
		commands.put("X", new int[]{0,52});
		commands.put("Y", new int[]{0,53});
		commands.put("Z", new int[]{0,54});

		// Shifted symbols reuse the code of another key, for example "!" is shift plus 8 (the code
		// used for "1") and "(" is shift plus 16 (the code for "9").
		commands.put(" ", new int[]{0,62});
		commands.put("DELETE", new int[]{0,67});
		commands.put("-", new int[]{69});
		commands.put("_", new int[]{0,69});
		commands.put("=", new int[]{70});
		commands.put("+", new int[]{0,70});
		commands.put("`", new int[]{68});
		commands.put("~", new int[]{0,68});
		commands.put("!", new int[]{0,8});
		commands.put("@", new int[]{77});
		commands.put("#", new int[]{0,10});
		commands.put("$", new int[]{0,11});
		commands.put("%", new int[]{0,12});
		commands.put("^", new int[]{0,13});
		commands.put("&", new int[]{0,14});
		commands.put("*", new int[]{0,15});
		commands.put("(", new int[]{0,16});
		commands.put(")", new int[]{0,7});
		commands.put("[", new int[]{71});
		commands.put("{", new int[]{0,71});
		commands.put("]", new int[]{72});
		commands.put("}", new int[]{0,72});
		commands.put("\\", new int[]{73});
		commands.put("|", new int[]{0,73});
		commands.put(";", new int[]{74});
		commands.put(":", new int[]{0,74});
		commands.put("'", new int[]{75});
		commands.put("\"", new int[]{0,75});

		commands.put(",", new int[]{55});
		commands.put("<", new int[]{0,55});
		commands.put(".", new int[]{56});
		commands.put(">", new int[]{0,56});
		commands.put("/", new int[]{76});
		commands.put("?", new int[]{0,76});

		commands.put("TAB", new int[]{61});
		commands.put("<<", new int[]{67});
		commands.put("RET", new int[]{66});

		commands.put("GoogleTVOn", new int[]{26});
		commands.put("GoogleTVOff", new int[]{26});
		commands.put("ToggleTVPower", new int[]{137});

		commands.put("ToggleSTBPower", new int[]{134});
		commands.put("ToggleAVRPower", new int[]{139});
	}

	/**
	 * Uses port 0, while the other constructor takes an explicit port; both start unpaired and
	 * unauthenticated with a command delay of 0.5.
	 */
	public AnymoteDevice(Context context, String address, String friendlyName)
	{
		super(context, address, friendlyName, 0);
		_authenticated = false;
		_paired = false;
		_commandDelay = 0.5;
	}

	public AnymoteDevice(Context context, String address, String friendlyName, int port)
	{
		super(context, address, friendlyName, port);
		_authenticated = false;
		_paired = false;
		_commandDelay = 0.5;
	}

	public DeviceType getType()
	{
		return _type;
	}

	public void setType(DeviceType type)
	{
		_type = type;
	}

	@Override
	public RemoteKeyManager getKeyManager()
	{
		return keyManager;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public boolean getAutoPair()
	{
		return autoPair;
	}

	@Override
	public void setAutoPair(boolean autoPair)
	{
		this.autoPair = autoPair;
	}

	@Override
	public String getKeyStoreName()
	{
		MessageDigest md;
		String name = null;

		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			// Returns null when no MD5 implementation is available.
			return name;
		}

		// Hashes "<friendlyName>_keystore" with MD5 and prints the digest as an unsigned
		// upper-case hex number; BigInteger drops leading zeros, so a digest whose first byte is
		// 0x0A gives a 31-character name starting with "A".
		name = new BigInteger(1, md.digest(String.format("%s_keystore", friendlyName().toString()).getBytes())).toString(16).toUpperCase();
		Logger.Log.v(LOG_TAG, "Generated KeyStoreName=%s from Name=%s", name, friendlyName());

		return name;
	}

	public Boolean getHasBeenPaired(Context context)
	{
		Boolean r = false;

		try
		{
			RemoteKeyManagerV3 keyManager = RemoteKeyManagerV3.getInstance();
			// With no instance yet, the call initializes one from this device's ANDROID_ID and
			// reports false without checking; later calls report true once getLength() is above
			// zero.
			if(keyManager == null)
			{
				String android_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID); 
				RemoteKeyManagerV3.initialize(_context, android_id, "TalraLinKeyManager");
				return r;
			}

			r = (keyManager.getLength() > 0) ? true : false;
		}
		catch (Exception e)
		{
			// Any failure, including one during initialization, is logged and reported as not
			// paired.
			Logger.Log.e(LOG_TAG, "failed getIsPaired: %s.  Returning false", e);
			r = false;
		}

		return r;
	}

	@Override
	public String toString()
	{
		return String.format("[Device: name=%s, address=%s, port=%s]", friendlyName(), address(), port());
	}

	public String getUrl()
	{
		return String.format("http:/%s:%d", address(), port());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1)
	{
		// The write order (name, address, type, port) must match the order in which the Parcel
		// constructor reads the fields back.
		out.writeString(_registeredName);
		out.writeString(_address);
		out.writeString(_type.toString());
		out.writeInt(_port);
	}

	public static final Parcelable.Creator<AnymoteDevice> CREATOR = new Parcelable.Creator<AnymoteDevice>()
	{
		@Override
		public AnymoteDevice createFromParcel(Parcel in)
		{
			return new AnymoteDevice(in);
		}

		@Override
		public AnymoteDevice[] newArray(int size)
		{
			return new AnymoteDevice[size];
		}
	};

	/**
	 * Restores the four fields in writeToParcel's order; the fields declared here keep their
	 * initializers, so autoPair is true and alreadyOpen is false.
	 */
	private AnymoteDevice(Parcel in)
	{
		_registeredName = in.readString();
		try
		{
			// A literal IP address is returned as it is, and a host name is resolved; if
			// resolution fails, only a stack trace is printed and _address keeps whatever the
			// superclass constructor gave it.
			_address = InetAddress.getByName(in.readString()).getHostAddress();
		} 
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}

		// valueOf needs an exact constant name, so this works only while DeviceType.toString
		// returns the name; an unknown string throws IllegalArgumentException.
		_type = DeviceType.valueOf(in.readString());
		_port = in.readInt();
	}

	@Override
	public boolean openDevice()
	{
		if (alreadyOpen)
		{
			Logger.Log.v(LOG_TAG, "device already open, exiting");
			return false;
		}

		// A worker tears down the shared connection when it ends, so the old one must have ended
		// before the new one connects.
		if (_workerThread != null)
		{
			_workerThread.stopWorker();
			try
			{
				// Waits at most 2000 ms for the old worker, and opening goes on after either a
				// timeout or an interrupt.
				_workerThread.join(2000);
			}
			catch (InterruptedException e)
			{
			}
		}

		// Set before super.openDevice, so a call made while opening is still in progress is
		// already turned away.
		alreadyOpen = true;
		super.openDevice();
		Logger.Log.v(LOG_TAG, "openDevice");
		return true;
	}

	@Override
	public boolean closeDevice()
	{
		// Clears both flags after the superclass has closed, and always reports success.
		super.closeDevice();
		_authenticated = false;
		_paired = false;
		return true;
	}

	@Override
	public void teardownSocket()
	{
		// Cleared first, so the device reads as unauthenticated while the listener, connection and
		// pairer are being shut down.
		_authenticated = false;

		if (deviceListener != null)
			deviceListener.stopListener();

		if (connection != null)
		{
			connection.close();
			// Nulling the connection leaves authenticate to build a fresh DeviceConnection the
			// next time setupSocket runs.
			connection = null;
		}

		try
		{
			// A pairing session still waiting for its code ends too.
			if (pairer != null)
				pairer.close();
		}
		catch (IOException e)
		{
		}
		// Reset last, so that a new openDevice starts only once the old connection is closed.
		alreadyOpen = false;
	}

	@Override
	public void getRecordings()
	{
	}

	@Override
	public void playDvrRecording(String recordingLocation)
	{
		NetworkDevice.DeviceMessage message = new NetworkDevice.DeviceMessage();
		if (message != null)
		{
			message._command = "FLING";
			String s = String.format("talralin://dvr/%s", recordingLocation);
			message._channelName = s;
			_workerThread.addCommand(message);
		}
	}

	@Override
	public void getChannels()
	{
	}

	@Override
	public void setSecret(String pin)
	{
		try
		{
			Logger.Log.v(LOG_TAG, "setSecret");
			// pairer exists only after pair has run; without it the NullPointerException is caught
			// below and reported like any other failure.
			pairer.setSecret(pin);
		}
		catch (Exception e)
		{
			Logger.Log.e(LOG_TAG, "Failed setSecret");
			com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
			_authenticated = false;

			if(this.getListener() != null)
			{
				this.getListener().onError(this, e);
				// A code that does not match is asked for again, as the DISH and U-verse remotes do.
				if (e instanceof AnymotePairingException)
					this.getListener().secretRequired(this);
			}
		}
	}

	public boolean sendKeyCode(int keyCode, KeyAction keyAction)
	{
		boolean r = true;
		try
		{
			// Sends a single press or release, so callers must pair DOWN with UP. With no writer
			// yet, nothing is sent and true is still returned; only an IOException gives false,
			// after the listener is told.
			AnymoteProtos.KeyEvent keyEv = AnymoteProtos.KeyEvent.newBuilder().setKeycode(AnymoteProtos.KeyEvent.Code.valueOf(keyCode)).setAction(AnymoteProtos.KeyEvent.Action.valueOf(keyAction.getNumber())).build();

			if (deviceWriter != null)
				deviceWriter.SendMessage(keyEv);
		} 
		catch (IOException e)
		{
			Logger.Log.e(LOG_TAG, "Failed sendKeyCode(%d, %d): %s", keyCode, keyAction.getNumber(), e);

			if(this.getListener() != null)
				this.getListener().onError(this, e);
			
			r = false;
		}

		return r;
	}

	private void sendKeyEvent(int keyCode)
	{
		// Sends only the release action for the converted code.
		this.sendKeyCode(KeyCode.getKeyCodeFromNumber(keyCode), KeyAction.UP);
	}

	@Override
	public void flingUrl(String url)
	{
		try
		{
			// Written straight to deviceWriter, unlike flingUrlToDevice, which queues the URL on
			// the worker; an IOException is passed to the listener.
			AnymoteProtos.Fling localFling = AnymoteProtos.Fling.newBuilder().setUri(url).build();
			deviceWriter.SendMessage(localFling);
		} 
		catch (IOException e)
		{
			Logger.Log.e(LOG_TAG, "Failed flingUrl(%s): %s", url, e);
			this.getListener().onError(this, e);
		}
	}

	@Override
    public void flingUrlToDevice(String url)
    {
		NetworkDevice.DeviceMessage message = new NetworkDevice.DeviceMessage();
		if (message != null)
		{
			message._command = "FLING";
			message._channelName = url;
			_workerThread.addCommand(message);
		}

	}

	
	@Override
	public void play(String channel)
	{
	}

	public void authenticate() throws InvalidKeyException, KeyManagementException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException, KeyStoreException, CertificateException, UnrecoverableKeyException, IOException
	{
		Logger.Log.v(LOG_TAG, "authenticate");
		connection = new DeviceConnection(this, this);
		// Any exception from connect propagates to setupSocket, which then tries pair when
		// autoPair is on.
		connection.connect();
	}

	@Override
	public void pair()
	{
		// Pairing starts only when the app can take a PIN and a listener is set; otherwise the
		// only effect is a log line.
		if(BtvUtils.isApplicationReadyForPINInput() && this.getListener() != null)
		{
			try
			{
				// Replaces any earlier pairer; teardownSocket and setSecret use whichever pairer
				// is current.
				pairer = new DevicePairer(this, this);
				pairer.pair();
			}
			catch (Exception e)
			{
				com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);

				if(this.getListener() != null)
					this.getListener().onError(this, e);
			}
		}
		else
		{
			Logger.Log.v(LOG_TAG, "pair %s %s", BtvUtils.isApplicationReadyForPINInput() ? "TRUE" : "FALSE", this.getListener());
		}
	}

	@Override
	public void onAuthenticated()
	{
		AnymoteProtos.ConnectMessage message;

		try
		{
			// The listener and writer are created before the flags are set and before
			// onRemoteReady, so sends that follow the announcement have a writer to use.
			deviceListener = new DeviceListener(connection.getInputStream(), this);
			deviceListener.start();
			deviceWriter = new DeviceWriter(connection.getOutputStream());
			// Names this handset "<MODEL>-<USER>" from android.os.Build with version number 1; a
			// MODEL of "X1" and a USER of "build" give "X1-build".
			message = AnymoteProtos.ConnectMessage.newBuilder().setRemoteDeviceName(String.format("%s-%s", Build.MODEL, Build.USER)).setRemoteVersionNumber(1).build();
			_paired = true;
			_authenticated = true;
			deviceWriter.SendMessage(message);

			if (this.getListener() != null)
			{
				Logger.Log.v(LOG_TAG, "onAuthenticated, announcing to Listener");
				this.getListener().onRemoteReady(this);
			}
		}
		catch (Exception e)
		{
			// On any failure the error goes to the listener, and onRemoteReady is never sent.
			Logger.Log.e(LOG_TAG, "Failed onAuthenticated");
			e.printStackTrace();
			
			if(this.getListener() != null)
				this.getListener().onError(this, e);
		}
	}

	@Override
	public void onPaired()
	{
		// openDevice returns at once while alreadyOpen is true, so the flag is cleared first to
		// make it stop the old worker and open again.
		alreadyOpen = false;
		openDevice();

		if (this.getListener() != null)
			this.getListener().onRemotePaired(this);
	}

	@Override
    public void ping()
    {
        // Always throws, so ping cannot be used with this device type.
        throw new UnsupportedOperationException("no pinging allowed");
    }
	
	private static TalraLinRemoteUI anymoteRemoteManager = null;
	/**
	 * A single AnymoteRemoteManager is created on first request and shared by every AnymoteDevice
	 * from then on.
	 */
	private static TalraLinRemoteUI getRemoteManager()
	{
		if (anymoteRemoteManager == null)
			anymoteRemoteManager = new AnymoteRemoteManager();

		return anymoteRemoteManager;
	}

	@Override
	public TalraLinRemoteUI getRemoteUIActivity()
	{
		return getRemoteManager();
	}

	@Override
	public DeviceSettingsFragment getDeviceSettingsUI()
	{
		// Builds a new fragment on each call and passes nothing about this device to it.
		DeviceSettingsFragment dsgf = new DeviceSettingsFragment();
		return dsgf;
	}

	private void sendMoveMouseMessage(Point delta)
	{
		try
		{
			// The deltas are relative moves; an IOException is only printed and never reaches the
			// listener.
			AnymoteProtos.MouseEvent me = AnymoteProtos.MouseEvent.newBuilder()
					.setXDelta(delta.x)
					.setYDelta(delta.y).build();
			deviceWriter.SendMessage(me);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String sendCommand(NetworkDevice.DeviceMessage message, boolean receiveAnswer)
	{
		String ret = null;

		String command = message._command;
		// FLING and MOVEMOUSE match in any letter case, but map keys are case sensitive, so "a"
		// and "A" send different key sequences.
		if (command.equalsIgnoreCase("FLING"))
		{
			flingUrl(message._channelName);
		}
		else if (command.equalsIgnoreCase("MOVEMOUSE"))
		{
			Logger.Log.v(LOG_TAG, "sendCommand(MOVEMOUSE) %d %d", message._delta.x, message._delta.y);
			sendMoveMouseMessage(message._delta);
		}
		else if (commands.containsKey(command))
		{
			// A command with no map entry sends nothing and still returns "", while a failed press
			// or failed shift release returns null.
			int[] tempCode = commands.get(command);
			int tempointCode;
			// A two-element entry is shifted: "?" maps to {0,76}, so 59 goes down, then 76 goes
			// down and up, then 59 goes up.
			if (tempCode != null && 2 == Array.getLength(tempCode))
			{
				// hold shift
				if(!sendKeyCode(59,KeyAction.DOWN))
					return ret;
				
				tempointCode = tempCode[1];
			}
			else
			{
				// A plain entry sends its only code; "5" sends 12 down and then 12 up.
				tempointCode = tempCode[0];
			}

			Logger.Log.v(LOG_TAG, "sendCommand %s id: %d", command, tempointCode);

			if(!sendKeyCode(tempointCode, KeyAction.DOWN))
				return ret;
			
			// The result of the release is not checked, so shift is still released and "" returned
			// when this send fails.
			sendKeyCode(tempointCode, KeyAction.UP);
			
			if (tempCode != null && 2 == Array.getLength(tempCode))
				if(!sendKeyCode(59,KeyAction.UP))
					return ret;
		}

		ret = "";
		return ret;
	}

	@Override
	protected boolean setupSocket()
	{
		boolean ret = true;
		// The key manager is looked up only once and then kept in the inherited keyManager field.
		if (keyManager == null)
		{
			keyManager = RemoteKeyManagerV3.getInstance();
			if(keyManager == null)
			{
				String android_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID); 
				// Initializes with this device's ANDROID_ID and the store name
				// "TalraLinKeyManager", waits 1000 ms and looks again; if there is still no
				// instance, keyManager stays null and authenticate runs anyway.
				RemoteKeyManagerV3.initialize(_context, android_id, "TalraLinKeyManager");
				
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				keyManager = RemoteKeyManagerV3.getInstance();
			}
		}

		try
		{
			authenticate();
		}
		catch (Exception e)
		{
			Logger.Log.v(LOG_TAG, "Failed to authenticate.  Trying to pair.  %s", e);
			com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);

			// The method returns true when authenticate succeeds, or when auto-pairing is on even
			// if pair then skips pairing; it returns false only when authentication fails with
			// autoPair off.
			if(getAutoPair())
			{
				try
				{
					Logger.Log.v(LOG_TAG, "getAutoPair returned true, trying to pair");
					pair();
				}
				catch(Exception ex)
				{
					Logger.Log.v(LOG_TAG, "Failed to pair for type %s with %s", getType(), ex);
					if(this.getListener() != null)
						this.getListener().onError(this, ex);
				}
			}
			else
			{
				Logger.Log.v(LOG_TAG, "getAutoPair returned false, won't try to pair");
				ret = false;
			}
		}

		return ret;
	}

	@Override
	public boolean socketReady()
	{
		// Always reports the socket as ready, whatever the connection state.
		return true;
	}

	@Override
	public void setChannel(String channel, boolean isEvent)
	{
		Logger.Log.v(LOG_TAG, "setChannel(%s)", channel);

		if(null == channel)
			return;

		// Sends the channel one character at a time as one-character commands, so "5.1" becomes
		// "5", "." and "1"; a null or empty channel sends nothing.
		int len = channel.length();
		if(len > 0)
		{
			for(int i = 0; i < len; i++)
			{
				String letter =  String.format("%c", channel.charAt(i));
				Logger.Log.v(LOG_TAG, "setChannel sending character %s", letter);
				this.sendCommand(letter);
			}
		}
	}

	@Override
	public String getActualCommand(String command)
	{
		// Command names pass through unchanged.
		return command;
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
	public void sendKeyCode(KeyCode keyCode, KeyAction keyAction)
	{
		try
		{
			// Builds the same message as the int overload but writes straight to deviceWriter and
			// returns nothing; an IOException goes to the listener.
			AnymoteProtos.KeyEvent keyEv = AnymoteProtos.KeyEvent.newBuilder().setKeycode(AnymoteProtos.KeyEvent.Code.valueOf(keyCode.getNumber())).setAction(AnymoteProtos.KeyEvent.Action.valueOf(keyAction.getNumber())).build();

			deviceWriter.SendMessage(keyEv);
			
		} 
		catch (IOException e)
		{
			com.talralin.android.logging.Logger.Log.e(LOG_TAG, "Failed sendKeyCode(%d, %d): %s", keyCode.getNumber(), keyAction.getNumber(), e);
			this.getListener().onError(this, e);
		}
		
	}

	@Override
	public void moveMouse(Point delta)
	{
		Logger.Log.v(LOG_TAG, "moveMouse %d %d", delta.x, delta.y);
		
		NetworkDevice.DeviceMessage message = new NetworkDevice.DeviceMessage();
		// Queued as a MOVEMOUSE message, which sendCommand turns into a MouseEvent through
		// sendMoveMouseMessage.
		if (message != null)
		{
			message._command = "MOVEMOUSE";
			message._delta = delta;
			_workerThread.addCommand(message);
		}

	}

	@Override
	public boolean supportsVolumeControl()
	{
		return true;
	}
}
