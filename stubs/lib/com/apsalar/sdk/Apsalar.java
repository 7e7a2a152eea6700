// Stand-in for the Apsalar analytics SDK (not served by any registry): called members only. It
// sends nothing anywhere; sessions and events only go to the log.
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Apsalar
{
	private static final String TAG = "Apsalar";

	/** Opens an analytics session for the app key. */
	public static void startSession(Context context, String apiKey, String secret)
	{
		Log.v(TAG, "startSession");
	}

	/** Closes the session. */
	public static void endSession()
	{
		Log.v(TAG, "endSession");
	}

	/** Records a named event with its key/value arguments. */
	public static void event(String name, Object... args)
	{
		Log.v(TAG, "event " + name + Arrays.toString(args));
	}
}
