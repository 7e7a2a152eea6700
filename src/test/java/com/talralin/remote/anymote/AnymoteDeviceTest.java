package com.talralin.remote.anymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talralin.android.utility.BtvUtils;
import com.talralin.api.R;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;
import com.talralin.remote.RemoteManagerListener;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import anymote.GoogleTv;

@RunWith(RobolectricTestRunner.class)
public class AnymoteDeviceTest
{
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private Application app;
	private GoogleTv tv;
	private AnymoteDevice device;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		BtvUtils.setContext(app);
		BtvUtils.setApplicationReadyForPINInput(true);
		tv = new GoogleTv("Holodeck", 9551, 9101);
		tv.start();
		startKeyManager();
	}

	@After
	public void tearDown()
	{
		if (device != null)
			device.closeDevice();
		tv.stop();
	}

	@Test
	public void pairsWithTheShownCodeAndReconnectsWithoutItAfterRestart() throws Exception
	{
		pair();
		device.closeDevice();
		events.clear();

		startKeyManager();
		open();
		await(() -> events.contains("onRemoteReady"));
		assertFalse(events.contains("secretRequired"));
	}

	@Test
	public void wrongCodeIsRefused() throws Exception
	{
		open();
		await(() -> events.contains("secretRequired") && tv.shownCode() != null);
		String code = tv.shownCode();
		device.setSecret((code.charAt(0) == '0' ? "1" : "0") + code.substring(1));

		// Refused, and the code is asked for again.
		assertEquals(Arrays.asList("secretRequired", "onError", "secretRequired"), events);
		assertFalse(device.isAuthenticated());
		device.setSecret(code);
		await(() -> events.contains("onRemoteReady"));
	}

	@Test
	public void flingsUrlsAndDvrRecordings() throws Exception
	{
		pair();
		device.flingUrlToDevice("http://127.0.0.1/watch");
		device.playDvrRecording("42");
		await(() -> tv.flings.size() == 2);
		assertEquals(Arrays.asList("http://127.0.0.1/watch", "talralin://dvr/42"), tv.flings);
	}

	@Test
	public void remotePagesSendKeysAsDownThenUpWithShiftAroundTwoKeyEntries() throws Exception
	{
		pair();
		FragmentActivity activity = remoteScreen();
		RemoteManagerListener manager = show(activity, "Numbers");
		activity.findViewById(R.id.anymote_5_button).performClick();
		manager.safeSendCommand("A");
		show(activity, "NAV");
		activity.findViewById(R.id.anymote_nav_select).performClick();

		await(() -> tv.keys.size() == 8);
		assertEquals(Arrays.asList("DOWN KEYCODE_5", "UP KEYCODE_5", "DOWN KEYCODE_SHIFT_LEFT", "DOWN KEYCODE_A", "UP KEYCODE_A",
				"UP KEYCODE_SHIFT_LEFT", "DOWN KEYCODE_DPAD_CENTER", "UP KEYCODE_DPAD_CENTER"), tv.keys);
	}

	@Test
	public void mousePageSendsMovesTapsAndDoubleTaps() throws Exception
	{
		pair();
		FragmentActivity activity = remoteScreen();
		show(activity, "Mouse");
		View pad = (View) activity.findViewById(R.id.anymote_mouse_help_button).getParent();
		long t = SystemClock.uptimeMillis();
		touch(pad, t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(pad, t, t + 20, MotionEvent.ACTION_MOVE, 130, 110);
		touch(pad, t, t + 40, MotionEvent.ACTION_UP, 130, 110);
		await(() -> tv.mouseMoves.size() == 1);
		assertEquals("30,10", tv.mouseMoves.get(0));

		t += 1000;
		touch(pad, t, t, MotionEvent.ACTION_DOWN, 50, 50);
		touch(pad, t, t + 50, MotionEvent.ACTION_UP, 50, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		t += 2000;
		touch(pad, t, t, MotionEvent.ACTION_DOWN, 50, 50);
		touch(pad, t, t + 50, MotionEvent.ACTION_UP, 50, 50);
		touch(pad, t + 150, t + 150, MotionEvent.ACTION_DOWN, 50, 50);
		touch(pad, t + 150, t + 200, MotionEvent.ACTION_UP, 50, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		await(() -> tv.keys.size() == 4);
		assertEquals(Arrays.asList("DOWN BTN_LEFT", "UP BTN_LEFT", "DOWN BTN_RIGHT", "UP BTN_RIGHT"), tv.keys);
	}

	/** A plain host for the Anymote pages, as the remote screen gives them a container. */
	private FragmentActivity remoteScreen()
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		container.setId(1);
		activity.setContentView(container);
		AnymoteRemoteManager manager = (AnymoteRemoteManager) device.getRemoteUIActivity();
		manager.setFragmentParams(activity.getSupportFragmentManager(), 1);
		// The app's remote manager, with this TV as its active device.
		RemoteDeviceManager remoteManager = RemoteDeviceManager.newInstance(app);
		remoteManager.set_activeDevice(device);
		manager.setManager(remoteManager);
		return activity;
	}

	private RemoteManagerListener show(FragmentActivity activity, String page)
	{
		Button button = new Button(activity);
		button.setText(page);
		AnymoteRemoteManager manager = (AnymoteRemoteManager) device.getRemoteUIActivity();
		assertTrue(manager.onNavigationClick(button));
		shadowOf(Looper.getMainLooper()).idle();
		return ((com.talralin.remote.RemoteControlFragment) activity.getSupportFragmentManager().findFragmentById(1)).getManager();
	}

	private static void touch(View view, long down, long time, int action, float x, float y)
	{
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void pair() throws Exception
	{
		open();
		await(() -> events.contains("secretRequired") && tv.shownCode() != null);
		device.setSecret(tv.shownCode());
		await(() -> events.contains("onRemoteReady"));
	}

	/** The device as discovery makes it, with a listener that notes each callback by name. */
	private void open()
	{
		device = new AnymoteDevice(app, "127.0.0.1", "Anymote Holodeck", 9551);
		device.setListener((NetworkDevice.NetworkDeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { NetworkDevice.NetworkDeviceListener.class }, (proxy, method, args) -> {
					if (!method.getName().equals("toString"))
						events.add(method.getName());
					return null;
				}));
		device.openDevice();
	}

	/** Starts the key manager as the app does at start, reading the saved key store if there is one. */
	private void startKeyManager() throws Exception
	{
		final RemoteKeyManagerV3 old = RemoteKeyManagerV3.getInstance();
		RemoteKeyManagerV3.initialize(app, "test-id", "TalraLinKeyManager");
		await(() -> RemoteKeyManagerV3.getInstance() != null && RemoteKeyManagerV3.getInstance() != old);
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		// The worker spaces commands by the simulated clock, so it moves along with real time.
		for (int i = 0; i < 200 && !condition.call(); i++)
		{
			Thread.sleep(50);
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		}
		assertTrue(condition.call());
	}
}
