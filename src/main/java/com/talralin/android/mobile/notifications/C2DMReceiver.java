package com.talralin.android.mobile.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talralin.android.logging.Logger;
import com.talralin.android.notifications.MessageSync;

/**
 * Receives the push messages of the cloud-to-device service, which only apps holding the app's
 * C2D_MESSAGE permission get. A message names a program or a series: the screen that is showing
 * opens it (MessageSync), or, when none is, the app starts on it (MessageReceiver; on a TV, the TV
 * app's).
 */
public class C2DMReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = C2DMReceiver.class.getName();

	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.Log.v(LOG_TAG, "onReceive %s", intent);
		if (RECEIVE.equals(intent.getAction())) {
			// The service sends its data as strings; the screens read the ids as longs.
			Intent message = new Intent();
			message.putExtra("seriesId", getId(intent, "seriesId"));
			message.putExtra("programId", getId(intent, "programId"));
			if (MessageSync.postMessage(message)) {
				return;
			}
			if (context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
				com.talralin.android.gtv.notifications.MessageReceiver.ReceiveMessage(context, message, false);
			} else {
				MessageReceiver.ReceiveMessage(context, message, false);
			}
		}
	}

	/** The id sent under the name, or -1 when none was. */
	private static long getId(Intent intent, String name) {
		String value = intent.getStringExtra(name);
		return (value == null) ? -1 : Long.parseLong(value);
	}
}
