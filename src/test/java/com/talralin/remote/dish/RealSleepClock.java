package com.talralin.remote.dish;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep moves its clock at once instead of waiting, so the web events
 * heartbeat would spin and pass every reply deadline. Here sleep waits and the clock stands still.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock
{
	@Implementation
	protected static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
