/*
 * Builds the body of the host-mode certificate request, whose root node holds only the session
 * node made from the session, device and app ids kept statically in UverseConnectedManager. The
 * constructor passes the URL name to DCMRequest and builds the body at once, so those ids must
 * already be set when it is created.
 */
package com.att.uverseconnected;

import java.io.IOException;

/**
 * This class provides the DCM message that requests the host mode certificate.
 * The function of interest is the formatRequestBody() where we create the
 * expected DCM message.
 * 
 */
class DCMGetHostModeCert extends DCMRequest {

	// Static Variables
	private static final String TAG = "DCMGetHostModeCert";
	protected static final String requestRootName = "dcmGetHostModeCert";
	protected static final String urlRequestname = "DcmGetHostModeCert";


	/**
	 * Constructor.
	 * 
	 */
	DCMGetHostModeCert() {
		super(urlRequestname);
		formatRequestBody();
	}


	//########################  Overridden DCMRequest Methods ##################################

	/**
	 * Creates the DCM request.
	 */
	@Override
	protected void formatRequestBody() {
		// These four exception types are logged and not rethrown, so they never reach the code
		// creating the request.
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
