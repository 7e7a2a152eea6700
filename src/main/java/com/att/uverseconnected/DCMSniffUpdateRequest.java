/*
 * Builds a request body listing every known set-top box under the current session, using the
 * XML-building calls inherited from DCMRequest. The constructor stores the list and then builds
 * the body at once, so the body reflects the boxes present at construction.
 */
package com.att.uverseconnected;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

final class DCMSniffUpdateRequest extends DCMRequest
{
	private final static String TAG = "DCMSniffUpdateRequest";

	protected final static String urlRequestName = "DcmSniffUpdate";
	protected final static String requestRootName = "dcmSniffUpdate";

	private CopyOnWriteArrayList<SetTopBox> stbs;

	DCMSniffUpdateRequest(CopyOnWriteArrayList<SetTopBox> stbs)
	{
		
		super(urlRequestName);
		// stbs must be set before formatRequestBody runs, because its loop reads it; a null list
		// throws NullPointerException, which none of the catches handle.
		this.stbs = stbs;
		formatRequestBody();
	}
	
	@Override
	protected void formatRequestBody()
	{
		try {
			startRequest(requestRootName);
			addSessionNode(UverseConnectedManager.SessionId, UverseConnectedManager.DeviceID, UverseConnectedManager.AppId);
			startknownSetTopBoxes();
			// Iterating a CopyOnWriteArrayList walks a snapshot, so boxes added or removed
			// meanwhile neither appear nor throw; an empty list still gets the start and end calls
			// with no entries between.
			for (SetTopBox stb : stbs)
			{
				addSetTopBox(stb.getDeviceId(), stb.getIpAddress(), stb.getPort(), stb.getFriendlyName(), null);			
			}
			endknownSetTopBoxes();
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
