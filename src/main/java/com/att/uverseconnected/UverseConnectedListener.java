package com.att.uverseconnected;

import java.util.Iterator;

/**
 * The  listener interface for receiving uverseConnected events. The class that is interested in processing a uverseConnected event
 * implements this interface; when a uverseConnected event occurs, the appropriate method is invoked.
 */
public interface UverseConnectedListener {

	// this method is called during the discovery process
	/**
	 * Indicates discovery state changed.
	 *
	 * @param NewDiscoveryState the new discovery state
	 * @see UverseConnectedManager.DiscoveryState
	 */
	public void onDiscoveryStateChanged( UverseConnectedManager.DiscoveryState NewDiscoveryState );

	// this method is called when an error occurs
	/**
	 * Indicates something terrible has gone wrong with the library.
	 *
	 * @param error the error
	 * @see UVCException
	 */
	public void onLibraryError( UVCException error );

	// this method is called when a list of set tops becomes available, returns and list of SetTopBoxes
	/**
	 * On stb list ready.
	 *
	 * @param setTopBoxes the set top boxes
	 * @see SetTopBox
	 */
	public void onSTBListReady( Iterator<SetTopBox> setTopBoxes );

}
