/*
 * Base class for network remote-control devices: it holds the connection state (address, socket,
 * pairing flags and the delay between commands) and runs a ConnectionWorker thread. The worker
 * sets up the socket, then drains a queue of DeviceMessage commands into the subclass's
 * sendCommand(DeviceMessage, boolean), spacing sends by _commandDelay seconds. openDevice starts
 * the worker and waits up to a second for it to report after setupSocket. sendCommand(String) maps
 * a command through getActualCommand and queues it. The friendly name and command delay are kept
 * in the "NetworkDeviceInfo" shared preferences, under keys built from the class name and
 * _registeredName.
 */
package com.talralin.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;

import com.talralin.remote.discovery.Device;
import com.talralin.remote.discovery.upnp.UPnPDevice;
import com.talralin.remote.model.Channel;
import com.talralin.remote.model.Recording;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.codehaus.jackson.map.ObjectMapper;

/*
 * NetworkDevice:
 * The base class for all network-based devices.
 */
public abstract class NetworkDevice {
	private static final String LOG_TAG = NetworkDevice.class.getName();
    // Preference names
    public static final String DEVICE_INFO = "NetworkDeviceInfo";
    /*
	 * Listener
	 */
    public interface NetworkDeviceListener extends EventListener {    	
        /**
         * Receives data already turned into a JSON string by the protected
         * onRemoteData(RemoteDataType, Object) helper.
         */
        public void onRemoteData(NetworkDevice device, RemoteDataType type, String data);
        public void secretRequired(NetworkDevice device);
        public void onError(NetworkDevice deviceId, Exception e);
        public void onFlingResult(NetworkDevice device, int code);
        public void onGetChannels(NetworkDevice device, List<Channel> channels);
        public void onGetRecordings(NetworkDevice device, List<Recording> recordings);
        public void onRecordingsAdded(NetworkDevice device, List<Recording> recordings);
        public void onRecordingsDeleted(NetworkDevice device, List<Recording> recordings);
        public void onRemoteReady(NetworkDevice device);
        public void onRemotePaired(NetworkDevice device);
    }
	/**
	 * The four preference methods need this; when it is null they log and work only on the
	 * in-memory fields.
	 */
	protected Context _context;
	protected RemoteKeyManager keyManager;
	protected String _registeredName;
    protected String _friendlyName;
	/**
	 * openDevice reports success only if this is non-null once the worker's setup wait ends,
	 * because socketReady just tests it for null.
	 */
	protected Socket _socket;
	protected int _status;
	protected String _address;
	protected String _deviceManufacturer;
	protected String _deviceId;
	protected boolean _active;
	protected boolean _paired;
	protected boolean _authenticated;
	protected int _port;
	/**
	 * Seconds between queued commands. The worker turns it into milliseconds once, when its loop
	 * starts (0.5 gives 500 ms), so a later change only affects the next worker.
	 */
	protected double _commandDelay;
	protected String _uuidString;
	/**
	 * sendCommand(String) clears this before queueing and returns whatever it holds when its short
	 * wait ends.
	 */
	protected boolean _commandResult = false;
	protected boolean _isManualDevice;
	/**
	 * Monitor shared with ConnectionWorker: run notifies once after setupSocket and calls
	 * notifyAll after each sent command, while openDevice and sendCommand(String) wait on it.
	 */
	protected Object _threadNotificationObject = new Object();
	/**
	 * openDevice asks any previous worker to stop before replacing this reference, without waiting
	 * for that thread to exit.
	 */
	protected ConnectionWorker _workerThread = null;
    private boolean autoPair = true;
    private UPnPDevice device;
    private String id;
    private NetworkDeviceListener listener;
    //JSON serialization stuff
	private ObjectMapper mMapper = new ObjectMapper();

	public boolean isAuthenticated() {
		return _authenticated;
	}

	public boolean isManualDevice() {
		return _isManualDevice;
	}
	
	public void setIsManualDevice(Boolean isManual) {
		_isManualDevice = isManual;
	}
	
	public void setAuthenticated(boolean _authenticated) {
		this._authenticated = _authenticated;
	}


	protected enum CommandStatus {
		PENDING, SUCCESS,FAILED
	}

	/**
	 * Inner (non-static) class, so each message is tied to an enclosing NetworkDevice; _commandId
	 * stays -1 until addCommand numbers it.
	 */
	public class DeviceMessage {
		public String _command;
		public CommandStatus _status = CommandStatus.PENDING;
		public int _commandId = -1;
		public String _channel = null;
		public String _channelName = null;
		public Point _delta = null;
		public boolean _isLiteralString = false;
	}

	protected NetworkDevice() {}

	/**
	 * Instantiate a network based device from a Device
	 * @param context 
	 * @param device
	 * @param keyManager
	 */
	public NetworkDevice(Context context, Device device, NetworkDeviceListener listener, RemoteKeyManager keyManager) {
		// This constructor leaves _address null, so openDevice returns true at once without
		// starting a worker until setAddressAndFriendlyName supplies an address.
		this.device = UPnPDevice.UPnPDeviceFromDevice(device);
		
		this.listener = listener;
		this.id = device.getName();

		_context = context;
		this.keyManager = keyManager;
		_paired = true;
		_authenticated = true;		
		_commandDelay = 0.5; 
	    _deviceId = null;
        _isManualDevice = false;
	}


	/**
	 * Instantiate a network based device from a UPnPDevice
	 * @param context 
	 * @param device
	 * @param keyManager
	 */
	public NetworkDevice(Context context, UPnPDevice device, NetworkDeviceListener listener, RemoteKeyManager keyManager) {
		// Unlike the Device constructor, this one copies name, IP address and manufacturer, and
		// leaves id null and _authenticated false.
		this.listener = listener;
		this.device = device;

		_registeredName = device._friendlyName;
		_address = device._ipAddress;
		_deviceManufacturer = device._manufacturer;
		_context = context;
		this.keyManager = keyManager;
		_paired = true;
		_commandDelay = 0.5;
	    _deviceId = null;
        _isManualDevice = false;
	}


	/**
	 * Listener, key manager and UPnP device stay null here, and _commandDelay stays 0.0, so a
	 * worker sends without pacing unless setCommandDelay or getCommandDelay changes it first.
	 */
	public NetworkDevice(Context context, String address, String friendlyName, int port) {
		_context = context;
		_address = address;
		_registeredName = friendlyName;
		_friendlyName = friendlyName;
		_port = port;
		_paired = true;
	}

	abstract public void connect();
	abstract public void disconnect();
	
	public Socket getSocket() {
		return _socket;
	}

	public void setSocket(Socket newSocket) {
		_socket = newSocket;
	}

	public String address() {
		return _address;
	}
	
	public String friendlyName() {
		return _friendlyName;
	}
	public void setFriendlyName(String newName) {
		_friendlyName = newName;
	}

	public void setCommandDelay(double newDelay) {
		_commandDelay = newDelay;
	}
	
	public String deviceManufacturer() {
		return _deviceManufacturer;
	}
	
	public int port() {
		return _port;
	}

	public boolean active() {
		return _active;
	}

	public boolean paired() {
		return _paired;
	}

	public String _uuidString() {
		return _uuidString;
	}

	protected void setUuidString(String uuid) {
		_uuidString = uuid;
	}
	/*
	 * openDevice: start the connection worker, which sets up the socket,
	 * and wait briefly for it to report back.
	 */
	public boolean openDevice() {
		// Stays true when there is no address to connect to; it turns false only when the worker
		// leaves no socket.
		boolean result = true;
		if (_address == null)
			return true;

		// If there is an existing worker thread, kill it now.
		if (_workerThread != null) {
			// Only signals the old worker; that thread finishes its current step and runs
			// teardownSocket on its own.
			_workerThread.stopWorker();
		}

		// Create the thread and start it. It will attempt to connect,
		// and then send the queued commands
			_workerThread = new ConnectionWorker();
			_workerThread.start();
			synchronized (_threadNotificationObject) {
				try {
					// Bounded at 1000 ms. If the notify comes before this thread starts waiting,
					// or setupSocket takes longer than a second, the wait times out and
					// socketReady alone decides the result.
					_threadNotificationObject.wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			boolean status = socketReady();
			if (!status) {
				com.talralin.android.logging.Logger.Log.v(LOG_TAG, "Device socket is null. If this is a socket based device, messages will not be sent.");
				result = false;
			}
		return result;
	}

	public boolean socketReady() {
		return (_socket != null);
	}

	/**
	 * stop the connection worker, if there is one
	 * @return always true
	 */

	public boolean closeDevice() {
		// Only signals the worker; the socket is torn down later, on the worker thread, when its
		// loop exits.
		if (_workerThread != null) {
			_workerThread.stopWorker();
		}
		return true;
	}


    public void teardownSocket() {
    	// The worker calls this when it exits and before its one retry of a failed send, so
    	// subclasses override it to close their socket.
    	com.talralin.android.logging.Logger.Log.v(LOG_TAG, "basic teardownSocket");
    }

    /**
     * Runs on the worker thread. If it returns false, run skips the command loop entirely, and any
     * commands queued to that worker are never sent.
     */
    protected abstract boolean setupSocket();

	public boolean negotiate() {
		return false;
	}

	public abstract void flingUrl(String url);

	public void flingUrlToDevice(String url) {
		// no impl for the base class, override
	}
	
	public void playDvrRecording(String idAndTitle) {
		// no impl for the base class, override to provide dvr playback
	}

	// this is what the subclasses must implement
	public abstract String sendCommand(DeviceMessage message, boolean receiveReply);

	public boolean sendCommand(String newCommand) {
		Boolean result = true;
		String actualCommand = getActualCommand(newCommand);
		// With no worker, or when getActualCommand maps the command to null, nothing is queued and
		// the method returns true.
		if (_workerThread != null && actualCommand != null) {
			com.talralin.android.logging.Logger.Log.v(LOG_TAG, "receiver %s sendCommand: %s == %s", this,newCommand,actualCommand);
			_commandResult = false;
			DeviceMessage tivoCommand = new DeviceMessage();
			tivoCommand._command = actualCommand;
			_workerThread.addCommand(tivoCommand);
            try {
            	synchronized (_threadNotificationObject) {
                	// Waits at most one millisecond for the worker's notifyAll. The value returned
                	// is whatever _commandResult holds when the wait ends.
                	_threadNotificationObject.wait(1);
            	}

            } catch (InterruptedException e) {
            	com.talralin.android.logging.Logger.Log.v(LOG_TAG, "timed out waiting for command response");
            }
            result = _commandResult;
		}
		return result;
	}

	abstract public void sendKeyCode(KeyCode keyCode, KeyAction action);

	public boolean sendString(String string) {
		return true;
	}
	/**
	 * Set the device to the specified channel.
	 * @param channelName
	 */
	public boolean setChannelByName(String channelName) {
		return false;
	}

	public void setChannel(String channelName, boolean autoTune) {
	}
	
	/*
	 * specify the address and the name, this is primarily useful in manual
	 * selection of a name and a device
	 */

	public boolean setAddressAndFriendlyName(String address, String name) {
		// Only _registeredName changes, not _friendlyName. Because deviceLookupKey and
		// getKeyStoreName are built from it, values saved under the old name are no longer found.
		_address = address;
		_registeredName = name;
		return true;
	}

	abstract public TalraLinRemoteUI getRemoteUIActivity();

	abstract public DeviceSettingsFragment getDeviceSettingsUI();

	abstract public void ping();

	public Boolean testConnection() {
		return false;
	}

	// some devices require an intermediate callback to complete pairing
	String pairingCallbackName() {
		return "";
	}

    abstract public void play(String url);

    public void setIpAddress(String ip) {
    }
    abstract public void setSecret(String secret);

	abstract public void pair();


	//this should be refactored out
	abstract public String getActualCommand(String command);

	
	abstract public void getRecordings();
	abstract public void getChannels();

    public RemoteKeyManager getKeyManager() {
        return keyManager;
    }

	public Context getContext() {
		return _context;
	}
	public void setContext(Context newContext) {
		_context = newContext;
	}
	public UPnPDevice getDevice() {
		return device;
	}


	/**
	 * getKeyStoreName
	 *
	 * @return the name of the keystore to use for this device
	 */
	public String getKeyStoreName() {
		// Hashes "<registeredName>_keystore" with MD5 and writes the digest as uppercase hex.
		// Returns null if the platform has no MD5.
		String result = null;
		java.security.MessageDigest md;
		try {
			md = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return result;
		}
	    String strSig = String.format("%s_keystore",_registeredName.toString());
	    byte[] array = md.digest(strSig.getBytes());
	    // Signum 1 reads the digest as a positive number. toString(16) drops leading zero nibbles,
	    // so a digest starting 0x0A gives a name starting "A", shorter than 32 characters.
	    BigInteger bi = new BigInteger(1, array);
	    result = bi.toString(16).toUpperCase();
		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "Generated KeyStoreName=%s from Name=%s",result,_registeredName);

	    return result;
	}

    public String getId() {
        return id;
    }

    /*
     * When autoPair is true, we should do the pairing automatically on connect.
     * When false, a pairing UI will be used to guide the user.
     */
    public boolean getAutoPair() {
        return autoPair;
    }

    public void setAutoPair(boolean autoPair) {
        this.autoPair = autoPair;
    }

	public void setListener(NetworkDeviceListener listener) {
		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "setListener(%s)",listener);
		this.listener = listener;
	}

    public NetworkDeviceListener getListener() {
        return this.listener;
    }

	public void moveMouse(Point p) {
		
	}

	/**
	 * Serialize an object to JSON and pass it to the listener
	 * @param type
	 * @param data - object that will be serialized with a Jackson mapper
	 */
	protected void onRemoteData(RemoteDataType type, Object data) {
		try {
			// Any exception, whether from mapping or from the listener call on the next line, is
			// caught below and logged with the same message.
			String val = mMapper.writeValueAsString(data);
			getListener().onRemoteData(this, type, val);
		}
		catch (Exception e) {
			Logger.Log.e(LOG_TAG, "Failed to map remote data to JSON: "+e);
			e.printStackTrace();
		}
	}

    public boolean supportsVolumeControl() {
		return false;
	}

	public boolean supportsSkipForward() {
		return true;
	}

	public boolean supportsSkipBackward() {
		return true;
	}

	public boolean supportsKeyboard() {
		return true;
	}

	public boolean disablesOTTFormats() {
		return false;
	}

	public String friendlyLineupName() {
        // this is the name of the lineup that this device will return from getChannels
        return "";
    }
    
    public int numberOfFastForwardToSkipForward(){
    	return 0;
    }
    
    // unique identifier for this object within NetworkDevices, or anything else where persistence is needed
    // note that this key needs to be unique across retrieval from persistence, so include the object name
    public String deviceLookupKey()
    {    	
    	// Class.toString() gives "class <full name>". For a subclass com.talralin.remote.XDevice
    	// registered as "Living Room", the key is "class_com.talralin.remote.XDevice-Living_Room".
    	// Renaming the class or _registeredName leaves values stored under the old key
    	// unreachable.
    	return String.format("%s-%s", this.getClass(),_registeredName).replace(" ", "_");
    }
    /**
     * Example: a registered name "Living Room" on class com.talralin.remote.XDevice gives
     * "BtvDeviceRegisteredName-class_com.talralin.remote.XDevice-Living_Room".
     */
    public String keyForFriendlyName()
    {
    	return String.format("BtvDeviceRegisteredName-%s",deviceLookupKey());
    }
    
    public String keyForCommandDelay()
    {
    	return String.format("BtvDeviceCommandDelay-%s",deviceLookupKey());
    }
 

	public String getFriendlyName() {
	    SharedPreferences prefs;
	    String key;
		if (_context != null) {
	        prefs = _context.getSharedPreferences(DEVICE_INFO, Context.MODE_PRIVATE);
	        if (prefs != null) {
	            key = keyForFriendlyName();
	            // Overwrites _friendlyName with the stored value, so a name set only through
	            // setFriendlyName becomes null if nothing was saved under this key.
	            _friendlyName = prefs.getString(key, null);
            	if (_friendlyName == null) {
            		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "found null in preferences for key %s", key);        		
            	} else {
            		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "found %s in preferences for key %s", _friendlyName, key);
            	}
	        } else {
	    		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "restoreRemoteInfo could not obtain preferences object");        	
	        }
		} else {
    		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "getFriendlyName: no Context for retrieval");        	
		}
		return _friendlyName;
	}
	
	public void saveFriendlyName(String name)
	{
	    SharedPreferences prefs;
	    SharedPreferences.Editor editor;
	    String key = "";
	    String commitResult = null;
	    
		if (_context != null) {
	        prefs = _context.getSharedPreferences(DEVICE_INFO, Context.MODE_PRIVATE);
			// The in-memory name changes only when a Context exists; without one the method just
			// logs.
			_friendlyName = name;
	        if (prefs != null) {
	            editor = prefs.edit();
	            if (editor != null) {
	            	key = keyForFriendlyName();
            		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "writing %s to preferences for key %s", name, key);        		
            		editor.putString(key, name);
            		boolean result = editor.commit();
            		if (result) {
            			commitResult = "TRUE";
            		} else {
            			commitResult = "FALSE";
            		}
	            } else {
	            	com.talralin.android.logging.Logger.Log.v(LOG_TAG, "could not get editor for preferences");        	
	            }
	            // Reads the value back only to log it next to the commit result.
	            String result = prefs.getString(key, null);
            	com.talralin.android.logging.Logger.Log.v(LOG_TAG, "read %s from preferences after write for key %s commit returned %s", result, key, commitResult);
	        } else {
		    	com.talralin.android.logging.Logger.Log.v(LOG_TAG, "saveRemoteInfo: device not authenticated, will save when authenticated");       	
	        }
		} else {
			com.talralin.android.logging.Logger.Log.v(LOG_TAG, "No Context to use to save friendlyName");
		}
	}
		
	public double getCommandDelay() {
	    SharedPreferences prefs;
        if (_context != null) {
            prefs = _context.getSharedPreferences(DEVICE_INFO, Context.MODE_PRIVATE);
            if (prefs != null) {
            	String key = keyForCommandDelay();
            	// Stored as a string written by saveCommandDelay; an absent key leaves the
            	// in-memory delay unchanged.
            	String cmdDelayString = prefs.getString(key, null);
            	// just in case there is junk in the stored value
            	try {
            		if (cmdDelayString != null) {
            			_commandDelay = Double.parseDouble(cmdDelayString);
            			// A negative stored value such as "-1.000000" is replaced by 0.5. Zero is
            			// kept, which turns pacing off.
            			if (0.0 > _commandDelay) {
        					com.talralin.android.logging.Logger.Log.v(LOG_TAG, "getCommandDelay, forcing to 0.5");        				
            				_commandDelay = 0.5;
            			}
            		}
            	} catch(NumberFormatException nfe) {
            		// An unparsable value is logged and _commandDelay keeps its previous value.
            		com.talralin.android.logging.Logger.Log.logException(LOG_TAG, nfe);
            	}
                
        		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "found %s in preferences", _friendlyName);        		
            } else {
	    		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "restoreRemoteInfo could not obtain preferences object");        	
            }
		}
		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "getCommandDelay returning %f", _commandDelay);
		return _commandDelay;
	}
	
	public void saveCommandDelay(double delay)
	{
	    SharedPreferences prefs;
	    SharedPreferences.Editor editor;
	    
		if (_context != null) {
	        prefs = _context.getSharedPreferences(DEVICE_INFO, Context.MODE_PRIVATE);
			_commandDelay = delay;
	        if (prefs != null) {
	            editor = prefs.edit();
	            if (editor != null) {
            		// Locale.US with "%f" always writes a dot and six decimals (0.5 becomes
            		// "0.500000"), so Double.parseDouble in getCommandDelay reads it back whatever
            		// the device locale is.
            		String delayString = String.format(java.util.Locale.US, "%f",delay); 
            		com.talralin.android.logging.Logger.Log.v(LOG_TAG, "writing %s to preferences", delayString);
            		String key = keyForCommandDelay();
            		editor.putString(key,delayString);
            		editor.commit();
	            } else {
	            	com.talralin.android.logging.Logger.Log.v(LOG_TAG, "could not get editor for preferences");        	
	            }
	        } else {
		    	com.talralin.android.logging.Logger.Log.v(LOG_TAG, "saveRemoteInfo: device not authenticated, will save when authenticated");       	
	        }
		}
	}
	/*
	 * ConnectionWorker
	 */

	public class ConnectionWorker extends Thread {

	    /**
	     * queueLock serializes addCommand callers and the numbering. queueWaitObject guards
	     * _commands and the stop flags, and carries the wait/notify between producers and the
	     * worker loop.
	     */
	    private static final String LOG_TAG = "ConnectionWorker";

		private Object queueLock = new Object();
		private Object queueWaitObject = new Object();
	    /**
	     * LinkedList is not thread-safe, so every read or change of its contents happens while
	     * holding queueWaitObject.
	     */
	    Queue<DeviceMessage> _commands = new LinkedList<NetworkDevice.DeviceMessage>();

		private DeviceMessage peekCommand() {
			synchronized (queueWaitObject) {
				return _commands.peek();
			}
		}

		private DeviceMessage removeCommand() {
			synchronized (queueWaitObject) {
				return _commands.remove();
			}
		}
		@Override
		public void run() {
			boolean socketReady = setupSocket();
			synchronized (_threadNotificationObject) {
				// Wakes openDevice, whether setupSocket succeeded or not.
				_threadNotificationObject.notify();
			}

			if (socketReady) {
				synchronized (queueWaitObject) {
					// Taken under the lock that stopWorker uses, so a stop requested while
					// setupSocket was running keeps the loop from starting; teardownSocket still
					// runs.
					running = !stopRequested;
				}
				long lastCommandMillis = 0;
				
				long delayInMillis = (long)(_commandDelay * 1000);
				
				while (running) {
					try {
						// Only this thread removes entries and addCommand appends at the tail, so
						// the head seen here stays the head until removeCommand.
						while (peekCommand() != null && running) {
							DeviceMessage command = peekCommand();
							long now = SystemClock.elapsedRealtime();
							long timeSinceLastCommand = now - lastCommandMillis;
							
							// if we haven't waited the minimum time between commands then sleep for a bit
							// and then try again -- but don't delay for mouse movement
							if (timeSinceLastCommand < delayInMillis &&
								(null==command || null==command._command || !command._command.equalsIgnoreCase("movemouse"))) {
								com.talralin.android.logging.Logger.Log.v(LOG_TAG, "delaying for %f ms",delayInMillis - timeSinceLastCommand);
								long sleepTime = delayInMillis - timeSinceLastCommand;
								Thread.sleep(sleepTime);
							} else {
								DeviceMessage pendingCommand = removeCommand();
	
								com.talralin.android.logging.Logger.Log.v(LOG_TAG, "processing command %s", pendingCommand._command);
								
								// Null is taken as a blocked connection. The worker tears the
								// socket down, sleeps 500 ms, sets it up again (ignoring that
								// result), sleeps 1000 ms and tries once more. The status is then
								// set to SUCCESS whatever the second attempt returns.
								String sendResult = sendCommand(pendingCommand, false);
								//if we are blocked on this data connection, then reset the socket and retry the command once
								if (sendResult == null)
								{
									com.talralin.android.logging.Logger.Log.v(LOG_TAG, "send result is null, so delaying");
									teardownSocket();
									Thread.sleep(500);
									setupSocket();
									Thread.sleep(1000);
									sendResult = sendCommand(pendingCommand, false);
								}
								
								
								// Taken after the send, so the spacing is measured from the end of
								// one send to the start of the next.
								lastCommandMillis = SystemClock.elapsedRealtime();
								pendingCommand._status = CommandStatus.SUCCESS;
								synchronized (_threadNotificationObject) {
									// notifyAll wakes every thread waiting in openDevice or
									// sendCommand(String).
									_threadNotificationObject.notifyAll();
								}

							}
						}
						synchronized (queueWaitObject) {
							com.talralin.android.logging.Logger.Log.v(LOG_TAG, "waiting for queue entry");
							// Unless a command is already queued or the worker is stopping, sleeps
							// until addCommand or stopWorker notifies, then drains the queue again
							// while running holds.
							if (running && _commands.peek() == null) {
								// The check and the wait happen under the same lock that
								// addCommand and stopWorker hold when they notify. A notify
								// therefore cannot slip in between the check and the wait and be
								// missed.
								queueWaitObject.wait(); // wait for next entry
							}
							com.talralin.android.logging.Logger.Log.v(LOG_TAG, "queueWaitObject signaled");
						}
					} catch (InterruptedException e) {
						// An interrupt only ends the current wait or sleep; the loop goes on until
						// running is false.
						e.printStackTrace();
					}
				}
				teardownSocket();
			}
		    com.talralin.android.logging.Logger.Log.v(LOG_TAG, "run exiting");
		}
	
		/**
		 * Numbers commands 0, 1, 2 and so on in the order they are added; it is only changed while
		 * holding queueLock.
		 */
		private int commandId = 0;
		/**
		 * Add a command to the queue for execution as a DeviceMessage
		 * @param command
		 */
		public void addCommand(DeviceMessage command) {
			if (_commands != null)
			{
				synchronized(queueLock) {
					com.talralin.android.logging.Logger.Log.v(LOG_TAG, "addCommand %s",command);
					// The status is SUCCESS from the moment the command is queued, before the
					// worker sends it.
					command._status = CommandStatus.SUCCESS;
					command._commandId = commandId++;
					synchronized (queueWaitObject) {
						_commands.add(command);
						queueWaitObject.notify();
					}
				}
			}
		}
		
		/**
		 * Volatile because the loop conditions read it without the lock. stopRequested is only
		 * read or written while holding queueWaitObject.
		 */
		private volatile boolean running = false;
		private boolean stopRequested = false;
		/**
		 * The worker finishes any command or pacing sleep in progress, leaves the loop and calls
		 * teardownSocket. Commands still queued are not sent.
		 */
		public void stopWorker() {
			com.talralin.android.logging.Logger.Log.v(LOG_TAG, "stopWorker");
			synchronized (queueWaitObject) {
				stopRequested = true;
				running = false;
				queueWaitObject.notify();
			}			
		}
	}	
}
