package com.talralin.mobile.remote.uverse;

import static com.talralin.remote.RemoteTestSupport.await;
import static com.talralin.remote.RemoteTestSupport.freshDevices;
import static com.talralin.remote.RemoteTestSupport.navigate;
import static com.talralin.remote.RemoteTestSupport.openRemoteScreen;
import static com.talralin.remote.RemoteTestSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.att.uverseconnected.UverseHost;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.remote.RemoteUIActivity;
import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.RemoteDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uverse.DcmServer;
import uverse.SetTopBoxServer;

@RunWith(RobolectricTestRunner.class)
public class DAISDeviceTest {
	private static DcmServer dcm;
	private static SetTopBoxServer living;
	private static SetTopBoxServer den;

	@BeforeClass
	public static void startStandIns() throws Exception {
		dcm = new DcmServer();
		living = new SetTopBoxServer("living");
		den = new SetTopBoxServer("den");
	}

	@AfterClass
	public static void stopStandIns() {
		dcm.stop();
		living.stop();
		den.stop();
	}

	private static List<String> keysAndTunes(SetTopBoxServer box) {
		List<String> ops = new ArrayList<String>();
		for (String op : box.ops) {
			if (op.startsWith("op=remotekey") || op.startsWith("op=tune")) {
				ops.add(op);
			}
		}
		return ops;
	}

	@Test
	public void theRemoteScreensKeysAndTuningReachThePairedBox() throws Exception {
		freshDevices();
		UverseHost.connectWifi();
		// Picked from the remote screen's list, which stops the search: the box pairs in its DCM session.
		RemoteUIActivity activity = openRemoteScreen();
		pick(activity, "Living Room");
		await(() -> living.ops.contains("op=hello"));
		navigate(activity, "Remote");
		RemoteDeviceManager manager = BtvUtils.getRemoteManager(null);

		activity.findViewById(R.id.uVerseButtonEnter).performClick();
		activity.findViewById(R.id.uVerseChannelUpButton).performClick();
		activity.findViewById(R.id.uVerseForwardButton).performClick();
		activity.findViewById(R.id.uVerseATTButton).performClick();
		// A TV's source key has no set-top box key, so it sends nothing.
		activity.findViewById(R.id.uVerseSelectTVButton).performClick();
		// Keys and tunes travel apart: the tune is asked for once the keys are in.
		await(() -> keysAndTunes(living).size() >= 4);
		manager.get_activeDevice().setChannel("110", false);
		await(() -> keysAndTunes(living).size() >= 5);
		assertEquals(Arrays.asList("op=remotekey&key=enter", "op=remotekey&key=channelup", "op=remotekey&key=skipfwd",
				"op=remotekey&key=menu", "op=tune&s=110&type=displayChannel"), keysAndTunes(living));
		manager.releasePVRConnection();
	}

	@Test
	public void aManagedBoxAsksForItsPasscodeAndPairsWithIt() throws Exception {
		freshDevices();
		UverseHost.connectWifi();
		pick(openRemoteScreen(), "Den");
		// The passcode typed in the screen's dialog is handed over off the main thread; a wrong one
		// is refused by the DCM and asked for again.
		AlertDialog dialog = null;
		for (String passcode : new String[] { "1234", "4711" }) {
			AlertDialog previous = dialog;
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(passcode);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		await(() -> den.ops.contains("op=hello"));
		RemoteDeviceManager manager = BtvUtils.getRemoteManager(null);
		manager.safeSendCommand("POWER");
		await(() -> !den.power);
		manager.releasePVRConnection();
	}
}
