/*
 * Forwards analytics calls to the Apsalar SDK: a session starts with the fixed key pair held here,
 * named events carry optional arguments, and endSession closes the session.
 */
package com.talralin.android.gtv.utility;

import android.app.Activity;

import com.apsalar.sdk.Apsalar;

public class ApsalarHelpers {
	
	private static final String API_KEY = "YOUR_APSALAR_API_KEY";
	private static final String SECRET_KEY = "YOUR_APSALAR_SECRET_KEY";

	public static void startSession(Activity activity) {
		Apsalar.startSession(activity, API_KEY, SECRET_KEY);
	}
	
	public static void stopSession() {
		Apsalar.endSession();
	}
	
	public static void recordEvent(String eventName, Object... args) {
		Apsalar.event(eventName, args);
	}
	
}
