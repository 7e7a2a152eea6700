/*
 * Hands a secret, carried as the data of a received broadcast, to the one NetworkDevice registered
 * through setRemote. It then clears that registration, so each registration gets at most one
 * secret. A broadcast that arrives with no device registered is logged and dropped.
 * getIsLocalAddress separately checks whether an address belongs to this machine.
 */
package com.talralin.android.gtv.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talralin.android.logging.Logger;
import com.talralin.remote.NetworkDevice;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/*
 * Receives a secret via broadcast and hands it to the pending remote.
 */
public class SecretReceiver extends BroadcastReceiver {
	
	private static String LOG_TAG = SecretReceiver.class.getName();
	
	/**
	 * At most one device waits at a time, and a later setRemote replaces an earlier one.
	 */
	private static NetworkDevice remote;
	
	private static Object lock = new Object();
	
	public static void setRemote(NetworkDevice remote) {
		SecretReceiver.remote = remote;
	}
	
	public static boolean getIsLocalAddress(InetAddress address) {
	    // Check if the address is a non-loopback address defined on any interface
	    try {
	        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	        while (interfaces.hasMoreElements()) {
	            Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
	            while (addresses.hasMoreElements()) {
	                InetAddress inetAddress = addresses.nextElement();
	                if (!inetAddress.isLoopbackAddress() && inetAddress.equals(address))
	                    return true;
	            }
	        }
	        return false;
	    } catch (SocketException e) {
	        Logger.Log.e(LOG_TAG, "Failed getIsLocalAddress: %s", e);
	        return false;
	    }
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.Log.v(LOG_TAG, "onReceive");
		// The lock makes reading and clearing remote one step, so two broadcasts cannot both
		// deliver to the same device.
		synchronized(lock) {
			if (remote != null) {
				String secret = intent.getData().toString();
				NetworkDevice waiting = remote;
				Logger.Log.v(LOG_TAG, "Setting secret: %s on remote %s", secret, remote.getId());
				// Forgotten first: a refused code makes the remote ask again, setting it anew.
				remote = null;
				waiting.setSecret(secret);
			} else {
				Logger.Log.v(LOG_TAG, "No remote found - skipping setSecret");
			}
		}
	}

}
