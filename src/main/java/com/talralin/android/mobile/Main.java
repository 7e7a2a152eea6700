package com.talralin.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.lineup.ProviderUtil;
import com.talralin.android.mobile.lineup.ProviderZipCodeActivity;
import com.talralin.android.mobile.ui.introexperience.GetStartedView;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.android.mobile.ui.modal.WebModal;
import com.talralin.android.mobile.utility.ViewHelpers;

/**
 * The launcher. It shows nothing itself: it keeps the program or series a notification asked for,
 * and opens the first screen that the user's state calls for.
 * <ul>
 * <li>never signed in: the intro page (WebModal 0), or the get-started screen when the user hid it;</li>
 * <li>registered or signed in without a lineup: the provider screens, then loading;</li>
 * <li>otherwise: loading, which opens the main screen.</li>
 * </ul>
 * It finishes when the screen it opened returns, except when the provider screens return
 * ProviderUtil.RESULT_CLOSE_ALL: then it goes on to loading.
 */
public class Main extends Activity {

	private static final String LOG_TAG = Main.class.getName();

	/** Intro page id of WebModal, and the state that makes its "Next" open GetStartedView. */
	private static final int INTRO_MODAL_ID = 0;
	private static final int BUILD_STATE_GET_STARTED = 8;

	private static final int REQUEST_FIRST_SCREEN = 1;
	private static final int REQUEST_PROVIDER = 2;

	private static long launchSeriesId = -1;
	private static long launchProgramId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		launchSeriesId = intent.getLongExtra("seriesId", -1);
		launchProgramId = intent.getLongExtra("programId", -1);
		if (savedInstanceState == null) {
			showFirstScreen();
		}
	}

	private void showFirstScreen() {
		int state = ViewHelpers.displayModal(this);
		Logger.Log.v(LOG_TAG, "showFirstScreen state %d lineup %d", state, TalraLinClient.getInstance().getLineupId());
		if (state == 0) {
			if (WebModal.displayModal(INTRO_MODAL_ID)) {
				Intent intro = new Intent(this, WebModal.class);
				intro.putExtra("ID", INTRO_MODAL_ID);
				intro.putExtra("BUILD_STATE", BUILD_STATE_GET_STARTED);
				startActivityForResult(intro, REQUEST_FIRST_SCREEN);
			} else {
				startActivityForResult(new Intent(this, GetStartedView.class), REQUEST_FIRST_SCREEN);
			}
		} else if (TalraLinClient.getInstance().getLineupId() == -1) {
			Intent provider = new Intent(this, ProviderZipCodeActivity.class);
			startActivityForResult(provider, REQUEST_PROVIDER);
		} else {
			startActivityForResult(new Intent(this, LoadModal.class), REQUEST_FIRST_SCREEN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == ProviderUtil.RESULT_CLOSE_ALL && requestCode == REQUEST_PROVIDER) {
			// A lineup was chosen: load the data, then the main screen.
			ViewHelpers.launchLoadingActivity(this);
		} else {
			finish();
		}
	}

	/** The series a notification asked to open, or -1. */
	public static long getLaunchSeriesId() {
		return launchSeriesId;
	}

	/** The program a notification asked to open, or -1. */
	public static long getLaunchProgramId() {
		return launchProgramId;
	}

	public static void clearLaunchSeriesId() {
		launchSeriesId = -1;
	}

	public static void clearLaunchProgramId() {
		launchProgramId = -1;
	}
}
