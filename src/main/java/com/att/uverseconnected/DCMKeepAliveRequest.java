/*
 * Builds the keep-alive request, whose root node holds only the session node made from the ids
 * kept statically in UverseConnectedManager. The body is built once in the constructor, so it
 * carries the session values current at that moment.
 */
package com.att.uverseconnected;

import java.io.IOException;

/**
 * This class provides the DCM keep-alive message. The function of interest is the
 * formatRequestBody() where we create the expected DCM message.
 * 
 */
class DCMKeepAliveRequest extends DCMRequest {
	
	// Static Variables
	private final static String TAG = "DCMHelloRequest";
	protected static final String requestRootName = "dcmKeepAlive";
	protected static final String urlRequestname = "DcmKeepAlive";


	/**
	 * Constructor.
	 */
	DCMKeepAliveRequest() {
		super(urlRequestname);
		formatRequestBody();
	}


	/**
	 * Creates the DCM keep-alive request.
	 */
	@Override
	protected void formatRequestBody() {

		// The four listed exception types are logged under TAG and not rethrown, so creating the
		// request does not fail on them.
		try {
			startRequest(requestRootName);
			addSessionNode(UverseConnectedManager.SessionId, UverseConnectedManager.DeviceID,
						   UverseConnectedManager.AppId);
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
