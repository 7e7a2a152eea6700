/*
 * Builds the request that asks for set-top box data matching a nonce: a root node holding the
 * session node, from the ids kept statically in UverseConnectedManager, followed by a nonce tag.
 * The body is built inside the constructor.
 */
package com.att.uverseconnected;

import java.io.IOException;

/**
 * This class provides the DCM message that requests set-top box data for a nonce.
 * The principal method of interest is the formatRequestBody() where we create the
 * expected DCM message.
 * 
 */
class DCMGetStbFromNonceRequest extends DCMRequest {

	// STATIC VARIABLES
	private static final String TAG = "DCMGetStbFromNonceRequest";
	protected static final String requestRootName = "dcmGetStbFromNonce";
	protected static final String urlRequestName = "DcmGetStbFromNonce";

	// INSTANCE VARIABLES
	String Nonce;


	/**
	 * Constructor. 
	 * 
	 * @param nonce
	 */
	DCMGetStbFromNonceRequest(String nonce) {
		super(urlRequestName);
		// formatRequestBody reads Nonce, so it is assigned before the call below.
		Nonce = nonce;

		formatRequestBody();
	}


	//########################  Overridden DCMRequest Methods ##################################

	/**
	 * Creates the DCM get-stb-from-nonce request.
	 */
	@Override
	protected void formatRequestBody() {
		// The four listed exception types are logged and not rethrown, so a failed build shows
		// only in the log.
		try {
			startRequest(requestRootName);
			addSessionNode(UverseConnectedManager.SessionId, UverseConnectedManager.DeviceID,
						   UverseConnectedManager.AppId);
			addTag("nonce", Nonce);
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
