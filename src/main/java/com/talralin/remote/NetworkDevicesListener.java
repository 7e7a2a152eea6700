package com.talralin.remote;

// Callback for changes to the device list
public interface NetworkDevicesListener {

	/**
	 * Carries no arguments, so implementors must read the current device list themselves.
	 */
	void deviceListChanged();
	
}
