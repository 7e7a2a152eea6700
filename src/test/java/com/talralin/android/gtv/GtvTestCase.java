package com.talralin.android.gtv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.talralin.android.api.BackendTestCase;
import com.talralin.android.gtv.utility.gtv.TuningHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import gtvhost.GoogleTvHost;

/**
 * Runs the TV app against the backend and Google TV host stand-ins: starts activities the way the
 * app starts them and hands tv: intents to the host.
 */
public abstract class GtvTestCase extends BackendTestCase
{
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void installHost() throws Exception
	{
		GoogleTvHost.install(app);
		TuningHelpers.setDeviceId(null);
		TuningHelpers.setDeviceModel(null);
		app.getSharedPreferences("btvmodal", 0).edit().clear().commit();
	}

	/**
	 * Closes the screens, so none of them hears the next test's broadcasts and messages, and forgets
	 * the last tune, which a DISH receiver's reports are checked against.
	 */
	@After
	public void closeScreens()
	{
		TuningHelpers.lastTuneTime = -1;
		for (ActivityController<?> controller : started)
		{
			controller.pause().stop().destroy();
		}
	}

	/** Runs the main looper until the condition holds, while the client's workers answer. */
	protected static void settle(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	/** The next activity the app asked for; tv: intents go to the host and are skipped. */
	protected Intent nextIntent() throws InterruptedException
	{
		final Intent[] next = new Intent[1];
		settle(() -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null)
			{
				if (!GoogleTvHost.view(i))
				{
					next[0] = i;
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	/** Hands the tv: intents the app started so far to the host. */
	protected void nextIntentOrNone()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// The newest comes first: hand them over oldest first.
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
		{
			intents.add(0, i);
		}
		for (Intent i : intents)
		{
			GoogleTvHost.view(i);
		}
	}

	/** Starts the next activity the app asked for and checks its class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> expected) throws Exception
	{
		Intent intent = nextIntent();
		assertNotNull(intent.getComponent());
		if (!expected.getName().equals(intent.getComponent().getClassName()))
		{
			fail("started " + intent.getComponent().getClassName() + " instead of " + expected.getName());
		}
		return start(expected, intent);
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent)
	{
		// A TV has no touch screen: lists keep their selection.
		try
		{
			((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
				.getMethod("getInstrumentation").invoke(null)).setInTouchMode(false);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Presses a remote key on the screen, down and up as the TV sends it, and lets the screen run. */
	protected static boolean key(Activity activity, int keyCode)
	{
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}
}
