/*
 * Builds the hello request sent to a set-top box. It holds an optional session node, the
 * application node, an MRA auth token when one is stored, and a known-set-top-boxes list holding
 * just this box. After those come an optional nonce for the box and a node describing this device
 * with its Wi-Fi address, MAC and model. Each constructor sets its fields and then builds the
 * body, so which optional parts appear is fixed at construction.
 */
package com.att.uverseconnected;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import java.io.IOException;

/**
 * This class provides the DCM hello message sent to a set-top box. The function of
 * interest is the formatRequestBody() where we create the expected DCM message.
 * 
 */
class DCMHelloRequest extends DCMRequest {

	// STATIC VARIABLES
	private static final String TAG = "DCMHelloRequest";
	protected static final String requestRootName = "dcmHello";
	protected static final String urlRequestname = "DcmHello";

	// INSTANCE VARIABLES
	private String Nonce = null;
	SetTopBox stb;
	/**
	 * Field initializers run after super() returns, so each constructor assigns stb, sendSession
	 * or Nonce after that and only then calls formatRequestBody.
	 */
	private Boolean sendSession = false;


	/**
	 * Constructor.
	 * 
	 * @param stb
	 */
	DCMHelloRequest(SetTopBox stb) {
		super(urlRequestname);
		this.stb = stb;
		formatRequestBody();
	}


	/**
	 * Create an instance with sendSession set to true to include the session node
	 * 
	 * @param sendSession
	 * @param stb
	 */
	DCMHelloRequest(SetTopBox stb, Boolean sendSession) {
		super(urlRequestname);
		this.stb = stb;
		this.sendSession = sendSession;
		formatRequestBody();
	}


	/**
	 * Include a nonce in the hello message
	 * 
	 * @param nonce
	 * @param stb
	 */

	DCMHelloRequest(SetTopBox stb, String nonce){
		super(urlRequestname);
		this.stb = stb;
		
		// A null nonce leaves Nonce null, so no nonce node is written; this constructor never adds
		// the session node.
		if(nonce != null) {
			
			Nonce = nonce;
		}
		
				
		
		formatRequestBody();
	}


	
	//########################  Overridden DCMRequest Methods ##################################

	/**
	 * Creates the DCM hello request.
	 */
	@Override
	protected void formatRequestBody() {


		try {

			startRequest(requestRootName);

			if (sendSession) {
				addSessionNode(UverseConnectedManager.SessionId, UverseConnectedManager.DeviceID,
							   UverseConnectedManager.AppId);
			}

			addApplicationNode(UverseConnectedManager.AppId, UverseConnectedManager.AppVersion,
							   UverseConnectedManager.AppHash, "1.0", "android");

			// if we have a MRAAuthToken store it in the hello message
			if (UverseConnectedManager.MRAAuthToken != null) {
				addMRAAuthToken(UverseConnectedManager.MRAAuthToken);
			}

			startknownSetTopBoxes();
			addSetTopBox(stb.getDeviceId(), stb.getIpAddress(), stb.getPort(), stb.getFriendlyName(),
						 null);
			endknownSetTopBoxes();

			
			if(Nonce != null){
				addNonce(stb.getDeviceId(), Nonce);
			}

			// "wifi" is the Wi-Fi system service name; formatIpAddress turns WifiInfo's int
			// address into dotted form for the device node.
			WifiManager wm = (WifiManager)UverseConnectedManager.context.getSystemService("wifi");

			WifiInfo connectionInfo = wm.getConnectionInfo();
			addDaisDevice(UverseConnectedManager.DeviceID, Formatter.formatIpAddress(connectionInfo.getIpAddress()),
						  connectionInfo.getMacAddress(), stb.getPort(), Build.MODEL);

			endRequest();

		} catch (IllegalArgumentException e) {
			Log.w(TAG, "IllegalArgumentException: ", e);
		} catch (IllegalStateException e) {
			Log.w(TAG, "IllegalStateException: ", e);
		} catch (IOException e) {
			Log.w(TAG, "IOException: ", e);
		} catch (UVCException e) {
			Log.w(TAG, "UVCException: Code: " + e.getErrorCode(), e);
		}
	}

}
