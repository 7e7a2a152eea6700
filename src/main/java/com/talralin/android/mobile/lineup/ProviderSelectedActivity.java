/*
 * Shows the lineup the user picked on the previous screen and lets them confirm it or go back to
 * enter a different zip code. Its input comes only from the launching intent's extras: the display
 * text in "selectedProvider", the lineup id in "LineupVal" and the zip in "zipCode". Finishing
 * always returns ProviderUtil.RESULT_CLOSE_ALL, so each provider screen that opened this one for a
 * result also closes. Confirming a changed lineup stores it on the shared TalraLinClient and sends
 * it to the server in the background.
 */
package com.talralin.android.mobile.lineup;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.GradientTextView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.utility.TextHelpers;

public class ProviderSelectedActivity extends Dashboard{
	private GradientTextView mChangeZip;
	private static final String LOG_TAG = ProviderSelectedActivity.class.getSimpleName();

	@Override
	protected int getMainViewId() {
		return R.layout.provider_lineup;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowView();
		setFinishHandler();
		final SpannableString changeText = new SpannableString("Change Zip Code");
        changeText.setSpan(new UnderlineSpan(), 0, changeText.length(), 0);
		mChangeZip = (GradientTextView) findViewById(R.id.re_enter_zip);
        if(mChangeZip!=null){
            mChangeZip.setText(changeText);
            mChangeZip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new zip screen is started without asking for a result, so it has no
                    // calling activity; when its own chain later closes with RESULT_CLOSE_ALL, it
                    // opens LoadModal. Returning RESULT_CLOSE_ALL here closes the screens that led
                    // to this one.
                    Intent intent = new Intent(ProviderSelectedActivity.this, ProviderZipCodeActivity.class);
                    startActivity(intent);
                    setResult(ProviderUtil.RESULT_CLOSE_ALL);
                    finish();
                }
            });
        }
	}
	
	private void setShowView(){
		try {
			// If the intent has no extras this throws; the exception is only logged, and the text
			// view keeps its layout text.
			final String selectedProvider = getIntent().getExtras().getString("selectedProvider");
			if(!TextHelpers.isNullOrEmpty(selectedProvider)) {
				TextView mLineupText = (TextView) findViewById(R.id.provider_selected_text);
				mLineupText.setText(selectedProvider);
			}
		} catch (Exception e) {
			Logger.Log.logException(LOG_TAG, e);
		}
		
	}
	
	private void setFinishHandler() {
		try {
			Button mFinish = (Button) findViewById(R.id.finsided_button);
			mFinish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sanitizeLineup();
			}
		});
		} catch (Exception e) {
			Logger.Log.logException(LOG_TAG, e);
		}
	}
	
	private void sanitizeLineup() {
		final Bundle bundle = getIntent().getExtras();
		// A missing "LineupVal" gives -1, which fails the lineupId > 0 test below, so nothing is
		// saved.
		final int lineupId = bundle.getInt("LineupVal", -1);
		String zipCode = null;
		if (bundle.containsKey("zipCode")) {
			zipCode = bundle.getString("zipCode");
		}
		// The lineup is saved only when it is a real id, differs from the client's current lineup
		// and comes with a zip. Picking the lineup that is already active therefore just closes
		// the screens.
		if (lineupId > 0 && lineupId != TalraLinClient.getInstance().getLineupId() &&
				!TextHelpers.isNullOrEmpty(zipCode)) {
			Logger.Log.v(LOG_TAG, "Lineup changed to %d", lineupId);
			// The local lineup id changes right away; the server call runs asynchronously. Only
			// its completion triggers a cleanse of all cached data.
			TalraLinClient.getInstance().setLineupId(lineupId);
			TalraLinClient.getInstance().setLineupInfoForUser(zipCode, lineupId)
					.beginExecute(new TalraLinClient.DefaultApiCallback<Integer>() {
						@Override
						public void onCompleted(Integer result) {
							DataCleanserFactory.sendCleanersMessage(DataCleanserFactory.DataMessage.AllData);
						}
					});
		}
		// Runs whether or not the lineup changed, and does not wait for the server call, so the
		// provider screens close at once.
		setResult(ProviderUtil.RESULT_CLOSE_ALL);
        finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode) {
		// Passes the close-all result on to this screen's own caller, so one RESULT_CLOSE_ALL
		// unwinds every screen in the chain.
		case ProviderUtil.RESULT_CLOSE_ALL:
			setResult(ProviderUtil.RESULT_CLOSE_ALL);
			finish();
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
