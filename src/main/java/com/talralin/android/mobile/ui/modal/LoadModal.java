/*
 * Splash activity that shows loading text and an animation, starts data loading through
 * ViewHandler.callRecommended, and then routes to MainViewActivity. getInitialView skips the
 * Facebook step when the lineup id is -1. Otherwise isFacebook either starts a Facebook login,
 * with an auth listener that opens the main activity on success, or opens the main activity at
 * once. Message 13 sent to the handler returned by getHandler also runs isFacebook. Each launch
 * sets PROVIDER_REQUEST_CODE as the result and finishes.
 */
package com.talralin.android.mobile.ui.modal;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.mobile.TalraLinApplication;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.data.DataMembers;
import com.talralin.android.mobile.ui.MainViewActivity;
import com.talralin.android.mobile.ui.socialnetwork.facebook.FacebookConnector;
import com.talralin.android.mobile.ui.socialnetwork.facebook.SessionEvents;
import com.talralin.android.mobile.utility.ViewHandler;
import com.talralin.remote.Logger;
import com.github.droidfu.utility.ImageHelpers;

/**
 * Modal used to load app data
 */
public class LoadModal extends Modal {

	private static final String LOG_TAG = LoadModal.class.getName();
	
	/**
	 * Used both as the result this activity sets and as the request code matched in
	 * onActivityResult.
	 */
	private static final int PROVIDER_REQUEST_CODE = 101010101;

	private ViewHandler viewHandler;

	private TextView mSplashText;

	private AnimationDrawable mImageAnimation;

	private TalraLinApplication mAppObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		viewHandler = new ViewHandler(this);
		mAppObj = (TalraLinApplication) getApplicationContext();
		create();
		DataMembers.setRestart(true);
	}

	/**
	 * Set up main events of the Activity
	 */
	private void create() {

		Logger.Log.v(LOG_TAG, "OnCreate Called");
		mSplashText = (TextView) findViewById(R.id.splashTextView);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ImageHelpers.setImageDensity(metrics.densityDpi);
		Resources r = getResources();
		// The mask keeps only the screen-size bucket from screenLayout.
		int screenLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		switch (screenLayout) {
			// Large screens in portrait keep the layout's text size, while large landscape and
			// xlarge get 18sp. The 18sp is converted to pixels with the scaled density, so a
			// scaledDensity of 2.0 gives 36px.
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					break;
				}
				// large screens in landscape fall through
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				if (mSplashText != null) {
					int px = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_SP, 18, r.getDisplayMetrics());
					mSplashText.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
				}
				break;
			default:
				break;
		}
		mSplashText.setText(R.string.loading_name);
		viewHandler.callRecommended();
		ImageView mImageView = (ImageView) findViewById(R.id.animate_imageView);
		// The image's drawable must be an AnimationDrawable, or this cast throws; the animation
		// starts in onWindowFocusChanged, once the window is shown.
		mImageAnimation = (AnimationDrawable) mImageView.getDrawable();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		mImageAnimation.start();
	}

	/**
	 * Built in a field initializer, so it runs on the thread that creates the activity; getHandler
	 * exposes it so other code can send message 13.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 13:
					isFacebook();
			}
		}
	};

	public Handler getHandler() {

		return handler;
	}

	protected void getInitialView() {

		// With no lineup id (-1), the Facebook check is skipped.
		if ((TalraLinClient.getInstance().getLineupId() != -1))
			isFacebook();
		else
			launchMainActivity();
	}

	/**
	 * Launches the main activity
	 */
	private void launchMainActivity() {

		Intent intent = new Intent(this, MainViewActivity.class);
		startActivity(intent);
		// The result is set before finish so that the calling activity receives
		// PROVIDER_REQUEST_CODE.
		setResult(PROVIDER_REQUEST_CODE);
		finish();
	}

	/**
	 * Check if the app is used with Facebook and login
	 */
	private void isFacebook() {

		FacebookConnector connector = FacebookConnector.getInstance(this);
		// Login is started only when the app is flagged for Facebook and there is no valid
		// session; in every other case the main activity opens directly.
		if (mAppObj.isFacebook() && !connector.getFacebook().isSessionValid()) {
			SessionEvents.addAuthListener(listener);
			connector.login();
		}
		else {
			launchMainActivity();
		}

	}

	private SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {

		public void onAuthSucceed() {

			// The listener removes itself on both outcomes so that a later auth event cannot
			// launch again; on failure the activity stays on the splash screen.
			SessionEvents.removeAuthListener(this);
			launchMainActivity();
		}

		public void onAuthFail(String error) {
			SessionEvents.removeAuthListener(this);
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		    // A result for this request code is passed on unchanged and the activity closes.
		    case PROVIDER_REQUEST_CODE:
			    setResult(PROVIDER_REQUEST_CODE);
			    finish();
		        break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
