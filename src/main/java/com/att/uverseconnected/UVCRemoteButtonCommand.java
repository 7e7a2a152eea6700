package com.att.uverseconnected;

/**
 * The Class UVCRemoteButtonCommand.
 */
public final class UVCRemoteButtonCommand extends UVCBaseCommand {

	/** The Constant TAG. */
	private final static String TAG = "UVCRemoteButtonCommand";

	/** The key. */
	RemoteKey key;

	/**
	 * Instantiates a new uVC remote button command.
	 * 
	 * @param keyValue
	 *          the key value
	 */
	public UVCRemoteButtonCommand(char keyValue) {
		// This constructor leaves key null, so getKey() returns null for commands built from a
		// char.
		Log.d(TAG, "Creating RemoteButtonCommand with key: " + keyValue);
		ignoreResult = true;
		parameters.put("command", "remotekey");
		parameters.put("args", "key=" + keyValue);

	}

	public UVCRemoteButtonCommand(RemoteKey keyValue) {
		// keyValue.toString() is the text sent as the key. A null keyValue throws
		// NullPointerException here.
		Log.d(TAG, "Creating RemoteButtonCommand with key: " + keyValue.toString());
		ignoreResult = true;
		parameters.put("command", "remotekey");
		parameters.put("args", "key=" + keyValue.toString());
		setKey(keyValue);

	}

	/**
	 * Sets the key.
	 * 
	 * @param keyValue
	 *          the new key
	 */
	private void setKey(RemoteKey keyValue) {
		key = keyValue;
	}

	/**
	 * Gets the key.
	 * 
	 * @return the key
	 */
	public RemoteKey getKey() {
		return key;
	}

}
