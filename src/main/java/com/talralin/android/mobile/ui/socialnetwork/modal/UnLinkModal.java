/*
 * Confirmation dialog for linking or unlinking an account, chosen by the integer ID extra of the
 * starting intent: 0 unlinks Facebook, 1 unlinks Twitter, 2 links Netflix, and 3 resets the
 * Netflix token. onCreate sets the shared Modal context, builds both sessions, wires the buttons
 * and fills the texts. OK runs setViewType() for the chosen type and then leaves through
 * setActivityEvent(); Cancel only leaves. How it leaves depends on the preferred orientation value
 * from ViewHelpers.
 */
package com.talralin.android.mobile.ui.socialnetwork.modal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.settings.SettingActivity;
import com.talralin.android.mobile.ui.socialnetwork.facebook.SessionStore;
import com.talralin.android.mobile.ui.socialnetwork.netflix.NetFlix;
import com.talralin.android.mobile.ui.socialnetwork.netflix.NetflixSession;
import com.talralin.android.mobile.ui.socialnetwork.twitter.TwitterSession;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.facebook.android.Util;

public class UnLinkModal extends Modal {

	
	static final String LOG_TAG = UnLinkModal.class.getName();
	
	private int modalType;
	private TwitterSession mTwitterSession;
	private NetflixSession mNetFlixSession;
	private Button mOkButton;
	private Button mCancelButton;
	private TextView mHeadText;
	private TextView mDescription;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		 	super.onCreate(savedInstanceState);
		 	setContentView(R.layout.unlink_view);
		 	// Points the shared Modal statics at this activity, replacing whatever context an
		 	// earlier modal set.
		 	Modal.setContext(this);		 
		 	// getExtras() is null when the intent has no extras, so the starting intent must carry
		 	// extras; a bundle without the ID key reads as 0, the Facebook case.
		 	modalType = getIntent().getExtras().getInt("ID");
		 	mTwitterSession = new TwitterSession(this);
		 	mNetFlixSession = new NetflixSession(this);
		 	create();
		 	setView();
	}

	private void create() {
		
		mOkButton = (Button)findViewById(R.id.ok_Button);
		// The null checks let a layout without one of the buttons skip its listener.
		if (mOkButton != null) {
			mOkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	setViewType();
                	// Linking Netflix moves on once the account is linked.
                	if (modalType != 2)
                		setActivityEvent();
                }
            });
		}
		
		mCancelButton = (Button)findViewById(R.id.cancel_Button);
		if (mCancelButton != null) {
			mCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	setActivityEvent();
                }
            });
		}
		
		
	}
	
	private void setView() {
		
		mHeadText = (TextView)findViewById(R.id.unlink_head_text);
		mDescription = (TextView)findViewById(R.id.description_text);

		// Types other than 0 to 2, including 3, keep the layout's own texts.
		switch (modalType) {
		case 0: // facebook
			mHeadText.setText("UnLink Facebook");			
			mDescription.setText("You're about unlink your ShowPal account with Facebook. This will seriously reduce your ShowPal enjoyment.\n\nWould you like to unlink your Facebook account?");			
			break;

		case 1: // twitter
			mHeadText.setText("UnLink Twitter");			
			mDescription.setText("You're about unlink your ShowPal account with Twitter. This will seriously reduce your ShowPal enjoyment.\n\nWould you like to unlink your Twitter account?");			
			break;

		case 2: // netflix
			mHeadText.setText("Link with Netflix");			
			mDescription.setText("ShowPal can recommend programs from Netflix if you have a Netflix Instant account.\n\nWould you like to link ShowPal with Netflix?");			
			break;
		}
	}
	
	private void setViewType() {
		
		switch (modalType) {
		case 0: // facebook
			
			// Removes the saved token that FacebookConnector restores on construction, and the web
			// cookies through the SDK's Util.
			SessionStore.clear(getBaseContext());
			Util.clearCookies(getBaseContext());			

			break;

		case 1: // twitter
			
			Util.clearCookies(getBaseContext());
			mTwitterSession.resetAccessToken();

			break;

		case 2: // netflix			
			// Authorization finishes asynchronously: onComplete saves the settings and only then
			// leaves through setActivityEvent(), while onError only logs and keeps the modal open.
			final NetFlix netflix = new NetFlix(this);
			netflix.authorize(this, new NetFlix.NetflixDialogListener() {
				public void onComplete(String value) {
					mNetFlixSession.saveSettings(netflix);
					setActivityEvent();
				}

				public void onError(String value) {
					Logger.Log.e(LOG_TAG, "Netflix not linked: %s", value);
				}
			});
			break;
			
		case 3: // netflix	
			mNetFlixSession.resetAccessToken();
			break;
			
		}
	}
	
	public void setActivityEvent(){

		Intent intentSetting;
		// Example: 0 just closes the modal, 1 returns to SettingActivity, and any other value
		// leaves the modal open.
		int ID = ViewHelpers.getPreferredOrientation();
		
		switch (ID) {
		
		case 0:

			finish();
			
		break;
		
		case 1: // back to the settings screen

			intentSetting = new Intent(UnLinkModal.this, SettingActivity.class);
			// SettingActivity is started before finish(), so the settings screen takes this
			// modal's place.
			startActivity(intentSetting);
			finish();
			
		break;		
		}
	}
}
