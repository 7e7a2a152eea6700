package com.talralin.android.mobile.ui.remote;

import static com.talralin.remote.RemoteTestSupport.await;
import static com.talralin.remote.RemoteTestSupport.freshDevices;
import static com.talralin.remote.RemoteTestSupport.navigate;
import static com.talralin.remote.RemoteTestSupport.navigation;
import static com.talralin.remote.RemoteTestSupport.openRemoteScreen;
import static com.talralin.remote.RemoteTestSupport.pick;
import static com.talralin.remote.RemoteTestSupport.row;
import static com.talralin.remote.RemoteTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.modal.WebModal;
import com.talralin.android.utility.BtvUtils;
import com.talralin.mobile.remote.directv.DirecTVDevice;
import com.talralin.remote.RemoteDeviceManager;

import directv.DirecTVBox;
import samsung.SamsungTV;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteUIActivityTest
{
	private static final String BOX = "DirecTV DVR Holodeck";
	private Application app;
	private DirecTVBox box;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		box = new DirecTVBox(DirecTVDevice.PORT);
		freshDevices();
	}

	@After
	public void tearDown()
	{
		BtvUtils.getRemoteManager(null).releasePVRConnection();
		box.stop();
	}

	@Test
	public void devicesAreListedAndThePickedOneIsActiveRememberedAndSet() throws Exception
	{
		RemoteUIActivity screen = openRemoteScreen();
		await(() -> rows(screen).containsAll(Arrays.asList(BOX, "TiVo Holodeck", "Samsung Holodeck")));
		assertEquals("Add New DirecTV DVR...", rows(screen).get(rows(screen).size() - 1));
		screen.findViewById(R.id.device_detection_help).performClick();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(WebModal.class.getName(), help.getComponent().getClassName());
		assertEquals(5, help.getIntExtra("ID", 0));

		pick(screen, BOX);
		RemoteDeviceManager manager = BtvUtils.getRemoteManager(null);
		assertEquals(BOX, manager.getActiveDeviceName());
		assertEquals(manager.get_activeDevice().deviceLookupKey(),
				app.getSharedPreferences("RemotePreferences", Context.MODE_PRIVATE).getString("Remote", null));
		assertEquals(Arrays.asList("Gesture", "Remote"), navigation(screen));
		navigate(screen, "Remote");
		screen.findViewById(R.id.DirecTVPlayButton).performClick();
		await(() -> box.keys.contains("play"));

		// The arrow opens the device's settings; the name saved there is the device's.
		row(screen, BOX).findViewById(R.id.select_device_layout_arrow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.directv_device_settings_friendlyname_string)).setText("Den");
		screen.findViewById(R.id.directv_device_settings_done_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Den", manager.get_activeDevice().getFriendlyName());
		await(() -> rows(screen).contains("Den"));

		// After a restart the remembered box is active again once the list finds it, with its remote.
		String key = manager.get_activeDevice().deviceLookupKey();
		manager.releasePVRConnection();
		freshDevices();
		RemoteUIActivity again = openRemoteScreen();
		await(() -> navigation(again).contains("Remote"));
		assertEquals(key, BtvUtils.getRemoteManager(null).get_activeDevice().deviceLookupKey());
	}

	@Test
	public void gestureAndKeyboardRemotesSendToTheActiveDevice() throws Exception
	{
		SamsungTV tv = new SamsungTV(app.getResources().getInteger(R.integer.samsung_port));
		try
		{
			RemoteUIActivity screen = openRemoteScreen();
			pick(screen, "Samsung Holodeck");
			assertEquals(Arrays.asList("Gesture", "Keyboard", "Remote"), navigation(screen));
			// The gesture pad: a tap, a fling to the left, and its buttons.
			View pad = (View) screen.findViewById(R.id.gesture_guide_button).getParent();
			long t = SystemClock.uptimeMillis();
			touch(pad, t, t, MotionEvent.ACTION_DOWN, 200, 200);
			touch(pad, t, t + 50, MotionEvent.ACTION_UP, 200, 200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			t += 2000;
			touch(pad, t, t, MotionEvent.ACTION_DOWN, 300, 200);
			touch(pad, t, t + 10, MotionEvent.ACTION_MOVE, 250, 200);
			touch(pad, t, t + 20, MotionEvent.ACTION_UP, 200, 200);
			screen.findViewById(R.id.gesture_volume_up_button).performClick();
			await(() -> tv.keys.size() >= 3);
			assertEquals(Arrays.asList("KEY_ENTER", "KEY_LEFT", "KEY_VOLUP"), new ArrayList<String>(tv.keys));

			navigate(screen, "Keyboard");
			((EditText) screen.findViewById(R.id.keyboardEditText)).append("hi");
			await(() -> tv.texts.contains("hi"));
		}
		finally
		{
			tv.stop();
		}
	}

	@Test
	public void directvBoxAddedByHandIsFilteredValidatedAndListed() throws Exception
	{
		RemoteUIActivity screen = openRemoteScreen();
		pick(screen, "Add New DirecTV DVR...");
		screen.findViewById(R.id.add_directv_manual_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EditText ip = (EditText) screen.findViewById(R.id.directv_device_settings_ipAddress_string);
		EditText name = (EditText) screen.findViewById(R.id.directv_device_settings_friendlyname_string);
		ip.setText("127.0.0.300");
		assertEquals("", ip.getText().toString());

		// No box answers at this address: the user is told, and nothing is added.
		ip.setText("127.0.0.2");
		name.setText("Attic");
		screen.findViewById(R.id.directv_device_settings_done_button).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, DirecTVDevice.getManualDevices().size());
		ShadowDialog.getLatestDialog().dismiss();

		ip.setText("127.0.0.1");
		name.setText("Den");
		screen.findViewById(R.id.directv_device_settings_done_button).performClick();
		await(() -> DirecTVDevice.getManualDevices().size() == 1);
		screen.findViewById(R.id.add_directv_next_button).performClick();
		await(() -> rows(screen).contains("DirecTV DVR Den"));
	}

	@Test
	public void theSearchResumesWithTheScreenAndRowsShowTheirOwnDevice() throws Exception
	{
		ActivityController<RemoteUIActivity> controller = Robolectric.buildActivity(RemoteUIActivity.class).setup();
		RemoteUIActivity screen = controller.get();
		await(() -> rows(screen).contains(BOX));
		controller.pause();
		DirecTVDevice.addManualDevice("127.0.0.1", "Den");
		controller.resume();
		await(() -> rows(screen).contains("DirecTV DVR Den"));

		ListView list = (ListView) screen.findViewById(R.id.available_devices_list);
		int last = rows(screen).size() - 1;
		View recycled = list.getAdapter().getView(last, null, list);
		View row = list.getAdapter().getView(0, recycled, list);
		assertEquals(rows(screen).get(0), ((TextView) row.findViewById(R.id.select_device_layout_text)).getText());
		assertEquals(View.VISIBLE, row.findViewById(R.id.select_device_layout_arrow).getVisibility());
	}

	/** A touch on the pad itself, between its buttons. */
	private static void touch(View pad, long down, long time, int action, float x, float y)
	{
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		shadowOf(pad).getOnTouchListener().onTouch(pad, event);
		event.recycle();
	}
}
