/*
 * Builds a "listen" command that registers this device's Wi-Fi address on port 1900 for
 * tuner-change events; UverseConnectedManager.context must be set before construction.
 */
package com.att.uverseconnected;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * The Class UVCListenCommand.
 */
final class UVCListenCommand  extends UVCBaseCommand {

	/** The Constant PORT. */
	private final static String PORT = "1900";
	
	/**
	 * Instantiates a new uVC listen command.
	 */
	UVCListenCommand() {

		WifiManager wifiMgr = (WifiManager)UverseConnectedManager.context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo;
		wifiInfo = wifiMgr.getConnectionInfo();
		// getIpAddress returns the address as an int, which Formatter.formatIpAddress turns into
		// dotted-decimal text.
		int ip = wifiInfo.getIpAddress();
				
		parameters.put("command", "listen");
		parameters.put("args", "ip=" + Formatter.formatIpAddress(ip) + ":" + PORT + "&event=urn:com:att:dais:tunerchange");
		
		ignoreResult = true;
		
	}

}
