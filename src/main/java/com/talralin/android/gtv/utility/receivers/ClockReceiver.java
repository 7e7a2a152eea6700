package com.talralin.android.gtv.utility.receivers;

import android.content.BroadcastReceiver;

/**
 * Base for receivers of the dashboard clock's tick, sent on each tick with the time in epoch
 * milliseconds under the extra "dateMS".
 */
public abstract class ClockReceiver extends BroadcastReceiver
{
	public static final String Action = "com.talralin.android.gtv.CLOCK_TICK";
}
