/*
 * Runs the first intro screen, with a sign-up button, a sign-in button, terms and privacy links
 * and a Facebook opt-in checkbox. Sign-up registers a user with a generated 20-character password;
 * on success a message to the handler opens the zip code provider screen for a result, and a
 * RESULT_CLOSE_ALL result moves on to WatchlistFinderIntroView and closes this screen. Sign-in
 * opens Login and closes this screen, while the two links open WebModal with an id. Text sizes are
 * set explicitly on screens smaller than large.
 */
package com.talralin.android.mobile.ui.introexperience;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talralin.android.api.ApiCall;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.User;
import com.talralin.android.mobile.TalraLinApplication;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.lineup.ProviderUtil;
import com.talralin.android.mobile.lineup.ProviderZipCodeActivity;
import com.talralin.android.mobile.login.Login;
import com.talralin.android.mobile.ui.modal.WebModal;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.utility.UIHelpers;
import com.talralin.remote.Logger;

import java.security.SecureRandom;
import java.util.Random;

public class GetStartedView extends Activity implements View.OnClickListener {
	private static final String LOG_TAG = GetStartedView.class.getName();
	/**
	 * Created along with the activity, so its messages are handled on the thread that built the
	 * activity.
	 */
	GetStartedHandler handler = new GetStartedHandler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewHelpers.preferredOrientation(this);
		Logger.Log.v(LOG_TAG, "GetStartedView.onCreate");
		setContentView(R.layout.get_started_view);
		mAppObj = (TalraLinApplication)getApplicationContext();
		// The Facebook flag defaults to true; only a change of the checkbox alters it afterwards.
		mAppObj.setFacebook(true);
		getStartedButton = (Button)findViewById(R.id.get_started_sign_in_button);
		getStartedButton.setOnClickListener(this);
		signUpButton =(Button)findViewById(R.id.get_started_button);
		signUpButton.setOnClickListener(this);
		tosButton = (TextView) findViewById(R.id.get_started_tos_button);
		tosButton.setOnClickListener(this);
		privacyPolicyButton = (TextView) findViewById(R.id.get_started_privacy_policy_button);
		privacyPolicyButton.setOnClickListener(this);
		facebookCheckBox = (CheckBox) findViewById(R.id.get_started_facebook_option);

		if (facebookCheckBox != null) {
			facebookCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					Logger.Log.v(LOG_TAG, "onFacebookOptionClicked");
					// Both branches store the new checked state, so the flag simply mirrors the
					// checkbox.
					if(buttonView.isChecked()) {
						mAppObj.setFacebook(isChecked);

					}else {
						mAppObj.setFacebook(isChecked);
					}
				} }
					);

		}
		createView();
	}
	private void createView()
	{
		// Large and xlarge screens keep the layout's sizes; every other bucket, including
		// undefined, gets pixel sizes from ViewHelpers.viewSize.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			// Do nothing
			break;
		default: {
			if (facebookCheckBox != null) {
				facebookCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
			}
			if (tosButton != null) {
				tosButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
			}
			if (privacyPolicyButton != null) {
				privacyPolicyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
			}
			TextView loginText = (TextView) findViewById(R.id.textView1);
			if (loginText != null) {
				loginText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
			}
			TextView HeadTextView = (TextView) findViewById(R.id.textView2);
			if (HeadTextView != null) {
				HeadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 12));
			}
			break;
		}
		}
	}
	@Override
	public void onClick(final View v) {
		if (R.id.get_started_button == v.getId()) {
			// LoadLogin runs right after the registration request is begun; the outcome arrives
			// later through the callbacks in autoRegisterUser.
			autoRegisterUser();
			ViewHelpers.LoadLogin(this, 1);
		}
		else if (R.id.get_started_sign_in_button == v.getId()) {
			Intent intent = new Intent(this, Login.class);
			intent.putExtra("ID", -1);
			startActivity(intent);
			finish();
		}
		else if (R.id.get_started_privacy_policy_button == v.getId()) {
			callWebViewUrl(2);
		}
		else if (R.id.get_started_tos_button == v.getId()) {
			callWebViewUrl(1);
		}
	}
	private void autoRegisterUser() {
		final String password = createRandomString();
		Logger.Log.v(LOG_TAG, "autoRegisterUser");
		// On completion only a message is sent to the handler, whose handleMessage starts the next
		// screen.
		ApiCall<User> ret = TalraLinClient.getInstance().autoRegisterWithPassword(password);
		ret.beginExecute(new TalraLinClient.DefaultApiCallbackHandler<User>() {
			@Override
			public void onExceptionHandler(Exception ex) {
				super.onExceptionHandler(ex);
				ex.printStackTrace();
				// A failure shows an error dialog and leaves the user on this screen.
				UIHelpers.showDialog(GetStartedView.this, R.string.client_auto_register_error_title, R.string.client_auto_register_error);
			}

			@Override
			public void onCompletedHandler(User result) {
				handler.sendEmptyMessage(HANDLE_AUTO_REGISTRATION_SUCCESS);
			}

			@Override
			public void onFinishedHandler() {
			}
		});
	}

	/**
	 * Builds a 20-character string from the 62 letters and digits using SecureRandom.
	 */
	private String createRandomString() {
		StringBuilder outstring = new StringBuilder();
		String allletters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new SecureRandom();

		for (int i = 0; i < 20; i++) {
			double next = random.nextDouble();
			// For a fresh value r in [0, 1), the index is ((int)(10000 * r / 16) + 1) % 62; for
			// example r = 0.5 gives 312, then 313, and 313 % 62 = 3, which picks 'D'.
			int loc = ((int)(10000 * random.nextDouble() / 16) + 1 ) % allletters.length();
			Logger.Log.v(LOG_TAG, "createRandomString %f", next);

			outstring.append(allletters.charAt(loc));
		}
		return outstring.toString();
	}

	/**
	 * Opens WebModal with 1 for terms or 2 for privacy, as chosen in onClick; a failure to start
	 * it is logged and otherwise ignored.
	 */
	private void callWebViewUrl(final int id) {
		try {
			Intent intent = new Intent(this, WebModal.class);
			intent.putExtra("ID", id);
			startActivity(intent);
		}
		catch (Exception e) {
			com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Logger.Log.v(LOG_TAG, "onActivityResult");
		// Only a chosen lineup goes on; backing out of the provider screens stays here.
		if (resultCode == ProviderUtil.RESULT_CLOSE_ALL) {
			Intent intent = new Intent(this, WatchlistFinderIntroView.class);
			// Sets the same result code WatchlistFinderIntroView sets when skipped, before
			// finishing.
			setResult(101010101);
			startActivity(intent);
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	Button getStartedButton = null;
	Button signUpButton = null;
	private TalraLinApplication mAppObj;
	CheckBox facebookCheckBox = null;
	TextView tosButton = null;
	TextView privacyPolicyButton = null;
	/**
	 * The only message code handleMessage acts on; any other falls to the default and is ignored.
	 */
	private static final int HANDLE_AUTO_REGISTRATION_SUCCESS = 0x1;

	class GetStartedHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_AUTO_REGISTRATION_SUCCESS: {
				Intent intent = new Intent(GetStartedView.this, ProviderZipCodeActivity.class);
				intent.putExtra("ID", -1);
				// The provider flag is set before the zip code screen starts, and that screen is
				// started for a result so onActivityResult sees how it closed.
				ProviderUtil.setFlag(true);
				startActivityForResult(intent, 0);
				break;
			}
			default:
				break;
			}

		}
	}
}
