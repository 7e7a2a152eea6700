package com.talralin.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talralin.android.api.BackendTestCase;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Phone app screens against the backend stand-in: starts activities as the app does and waits for
 * what the API callbacks bring back to the main looper.
 */
public abstract class MobileTestCase extends BackendTestCase
{
	/** Runs the main looper until the condition holds. */
	protected static void idleUntil(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The next activity the app starts, waiting for it. */
	protected Intent nextStarted()
	{
		final Intent[] started = new Intent[1];
		idleUntil("an activity to start", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits for the next started activity and checks it is the named one. */
	protected Intent assertStarts(String className)
	{
		Intent intent = nextStarted();
		assertEquals(className, intent.getComponent().getClassName());
		return intent;
	}

	protected Intent assertStarts(Class<? extends Activity> type)
	{
		return assertStarts(type.getName());
	}

	/** Creates, starts and resumes the activity with the intent. */
	protected static <T extends Activity> T show(Class<T> type, Intent intent)
	{
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	/** The message of the alert shown last, waiting for one. */
	protected static String alertMessage()
	{
		idleUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return shadowOf(dialog).getMessage().toString();
	}
}
