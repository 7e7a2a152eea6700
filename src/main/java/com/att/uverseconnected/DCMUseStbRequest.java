/*
 * Builds a request body that names one set-top box by device id together with its passcode, under
 * the current session. The body is built in the constructor once the box is stored.
 */
package com.att.uverseconnected;

import java.io.IOException;

final class DCMUseStbRequest extends DCMRequest
{
	private final static String TAG = "DCMUseStbRequest";

	protected final static String urlRequestName = "DcmUseStb";
	protected final static String requestRootName = "dcmUseStb";

	SetTopBox stb;
	
	DCMUseStbRequest(SetTopBox stb)
	{
		super(urlRequestName);		
		this.stb = stb;
		formatRequestBody();
	}
	
	@Override
	protected void formatRequestBody()
	{
		try {
			startRequest(requestRootName);
			addSessionNode(UverseConnectedManager.SessionId, UverseConnectedManager.DeviceID, UverseConnectedManager.AppId);
			// Address, port and friendly name are passed as null, so only the id and passcode
			// identify the box. A null stb throws NullPointerException, which is not caught.
			addSetTopBox(stb.getDeviceId(), null, null, null, stb.getPasscode());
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
