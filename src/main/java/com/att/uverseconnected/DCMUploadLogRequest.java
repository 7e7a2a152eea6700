/*
 * Builds a log-upload request body carrying the given log text. The caller is identified either by
 * the current session or, when no session exists, by application details. The body is built once,
 * inside the constructor.
 */
package com.att.uverseconnected;

import java.io.IOException;

class DCMUploadLogRequest extends DCMRequest
{

	protected final static String urlRequestname = "DcmUploadLog";
	protected final static String requestRootName = "dcmUploadLog";

	private final static String TAG = "DCMUploadLogRequest";
	private String logInfo;

	DCMUploadLogRequest(String loginfo)
	{
		super(urlRequestname);
		// logInfo must be set before formatRequestBody, which reads it.
		logInfo = loginfo;
		formatRequestBody();
	}
	
	@Override
	protected void formatRequestBody()
	{
		// Any of the four caught exceptions is logged as a warning and not rethrown, so the
		// constructor returns normally even when the body was not completed.
		try {
			startRequest(requestRootName);
			// either a session is started or the application details are submitted
			if (UverseConnectedManager.SessionId != null) {
				addSessionNode(UverseConnectedManager.SessionId,
						UverseConnectedManager.DeviceID,
						UverseConnectedManager.AppId);
			} else {
				// With no session, the app identifies itself by id, version and hash, with fixed
				// OS version and type strings.
				addApplicationNode(UverseConnectedManager.AppId,
						UverseConnectedManager.AppVersion,
						UverseConnectedManager.AppHash,
						"1.0", // osVersion
						"android"); // osType
			}

			addLogData(logInfo);
			endRequest();
		}
		catch (IllegalArgumentException ue)
		{
			Log.w(TAG, "IllegalArgumentException: ", ue);
		}
		catch (IllegalStateException ue)
		{
			Log.w(TAG, "IllegalStateException: ", ue);
		}
		catch (IOException ue)
		{
			Log.w(TAG, "IOException: ", ue);
		}
		catch (UVCException ue)
		{
			Log.w(TAG, "UVCException: Code: " + ue.getErrorCode(),  ue);
		}
	}	
}
