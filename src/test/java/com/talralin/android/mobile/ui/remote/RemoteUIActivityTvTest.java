package com.talralin.android.mobile.ui.remote;

import static com.talralin.remote.RemoteTestSupport.freshDevices;
import static com.talralin.remote.RemoteTestSupport.navigation;
import static com.talralin.remote.RemoteTestSupport.openRemoteScreen;
import static com.talralin.remote.RemoteTestSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recording;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.MetadataTestCase;
import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.RemoteDeviceManager;
import com.talralin.remote.RemoteTestSupport;
import com.talralin.remote.anymote.RemoteKeyManagerV3;

import anymote.GoogleTv;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The remote screen with a Google TV: its PIN, and programs played on it from the program screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteUIActivityTvTest extends MetadataTestCase
{
	private GoogleTv tv;

	@Before
	public void startTv() throws Exception
	{
		tv = new GoogleTv("Holodeck", 9551, 9101);
		tv.start();
		freshDevices();
		// The remote's key store, made before the TV is picked (its key pair takes a while).
		final RemoteKeyManagerV3 old = RemoteKeyManagerV3.getInstance();
		RemoteKeyManagerV3.initialize(app, "test-id", "TalraLinKeyManager");
		RemoteTestSupport.await(() -> RemoteKeyManagerV3.getInstance() != null && RemoteKeyManagerV3.getInstance() != old);
	}

	@After
	public void stopTv()
	{
		BtvUtils.getRemoteManager(null).releasePVRConnection();
		tv.stop();
	}

	/** Picks the TV on the remote screen and enters the code it shows when asked. */
	private RemoteUIActivity pair() throws Exception
	{
		RemoteUIActivity screen = openRemoteScreen();
		pick(screen, "Anymote Holodeck");
		// A mistyped code is refused; the user is told and asked again.
		refusedThenPaired(codeDialogAfter(null), (tv.shownCode().startsWith("00") ? "11" : "00") + tv.shownCode().substring(2));
		return screen;
	}

	/** Answers the dialog with a code the TV refuses, then the next dialog with the code it shows. */
	private void refusedThenPaired(AlertDialog dialog, String refused) throws Exception
	{
		answer(dialog, refused);
		AlertDialog again = codeDialogAfter(dialog);
		assertEquals("The code did not match. Try again.", ShadowToast.getTextOfLatestToast());
		answer(again, tv.shownCode());
		RemoteTestSupport.await(() -> BtvUtils.getRemoteManager(null).get_activeDevice().isAuthenticated());
	}

	/** Waits for the TV's code dialog that follows the given one (null: the first). */
	private AlertDialog codeDialogAfter(AlertDialog previous) throws Exception
	{
		RemoteTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && tv.shownCode() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter the code shown on Anymote Holodeck", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static void answer(AlertDialog dialog, String code)
	{
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void anEmptyCodeIsRefusedAndAskedForAgain() throws Exception
	{
		pick(openRemoteScreen(), "Anymote Holodeck");
		refusedThenPaired(codeDialogAfter(null), "");
	}

	@Test
	public void afterCancelPickingTheTvAgainAsksForTheCode() throws Exception
	{
		RemoteUIActivity screen = openRemoteScreen();
		pick(screen, "Anymote Holodeck");
		AlertDialog dialog = codeDialogAfter(null);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The TV is picked again, as a user would, until it asks for a code once more.
		RemoteTestSupport.await(() -> {
			pick(screen, "Anymote Holodeck");
			return ShadowAlertDialog.getLatestAlertDialog() != dialog;
		});
		answer(codeDialogAfter(dialog), tv.shownCode());
		RemoteTestSupport.await(() -> BtvUtils.getRemoteManager(null).get_activeDevice().isAuthenticated());
	}

	@Test
	public void theCodeTheTvShowsPairsItAndItIsRemembered() throws Exception
	{
		RemoteUIActivity screen = pair();
		RemoteDeviceManager manager = BtvUtils.getRemoteManager(null);
		RemoteTestSupport.await(() -> manager.get_activeDevice().deviceLookupKey().equals(
				app.getSharedPreferences("RemotePreferences", Context.MODE_PRIVATE).getString("Remote", null)));
		assertEquals(Arrays.asList("Gesture", "Keyboard", "Mouse", "DVR", "NAV", "Numbers", "Power"), navigation(screen));
		screen.findViewById(R.id.gesture_guide_button).performClick();
		RemoteTestSupport.await(() -> tv.keys.contains("UP KEYCODE_GUIDE"));
	}

	@Test
	public void playOnTvFlingsTheOfferAndPlaysTheRecordingOnTheTv() throws Exception
	{
		Recording recording = new Recording();
		recording.TMSProgramId = "MV3001";
		recording.Data = "42";
		recording.DurationMin = 90;
		client.replaceDVRs("Den DVR", new ArrayList<Recording>(Arrays.asList(recording)), ProgramFormat.Type.Dish).execute();
		client.replaceDVRs("Den TiVo", new ArrayList<Recording>(Arrays.asList(recording)), ProgramFormat.Type.TiVo).execute();
		pair();

		MetadataActivity program = open(3001, -1);
		ViewGroup chips = waitForFormats(program, "The Long Road");
		tuneIn(program, chips, "Netflix");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to view this Netflix program on your TV?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tuneIn(program, chips, "DISH DVR");
		RemoteTestSupport.await(() -> tv.flings.size() == 2);
		assertEquals(Arrays.asList("http://127.0.0.1/tv/nf-3001", "talralin://dvr/42"), tv.flings);
	}

	/** Selects the format whose chip shows this name, and taps tune-in. */
	private static void tuneIn(MetadataActivity program, ViewGroup chips, String name)
	{
		for (int i = 0; i < chips.getChildCount(); i++)
		{
			if (name.equals(((TextView) chips.getChildAt(i).findViewById(R.id.dayTextView)).getText().toString()))
			{
				chips.getChildAt(i).performClick();
			}
		}
		program.findViewById(R.id.tuneInLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
