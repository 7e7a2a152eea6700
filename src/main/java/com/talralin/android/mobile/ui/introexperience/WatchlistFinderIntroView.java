/*
 * Shows the watchlist intro screen with a customize button and a skip button, and enlarges its
 * three text views on large and xlarge screens. Skip sets a result code, opens LoadModal and
 * closes this screen; customize opens WatchlistFinderViews and closes it. The back button does
 * nothing, so leaving goes through one of the two buttons.
 */
package com.talralin.android.mobile.ui.introexperience;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.android.mobile.utility.ViewHelpers;

public class WatchlistFinderIntroView extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewHelpers.preferredOrientation(this);
        setContentView(R.layout.watchlist_intro_view);
        customizeButton = (Button)findViewById(R.id.watchlist_intro_customize_button);
        customizeButton.setOnClickListener(this);
        skipButton = (Button)findViewById(R.id.watchlist_intro_skip_button);
        skipButton.setOnClickListener(this);
        createView();
    }
	private void createView() {
		TextView mTitle= (TextView)findViewById(R.id.textView3);
		TextView detailsText=(TextView)findViewById(R.id.textView2);
		TextView aboutText = (TextView)findViewById(R.id.textView1);
		// Normal and unlisted buckets keep the layout's sizes; large and xlarge set pixel sizes
		// from ViewHelpers.viewSize, with xlarge a step bigger for each view.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			// Do nothing for Normal screens
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 36));
			detailsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 18));
			aboutText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 16));

			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 40));
			detailsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 20));
			aboutText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 18));

			break;
		}
		default:
			break;
		}

	}
	@Override
	public void onClick(final View v) {
		if (R.id.watchlist_intro_skip_button == v.getId()) {
			Intent intent = new Intent(this, LoadModal.class);
			// Uses the same result code GetStartedView sets after the provider screens, set before
			// finish so it is in place when this activity closes.
			setResult(101010101);
			startActivity(intent);
			finish();
		}
		else if (R.id.watchlist_intro_customize_button == v.getId()) {
			Intent intent = new Intent(this, WatchlistFinderViews.class);
			startActivity(intent);
			// Finishing after each start removes this screen from the back stack.
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		// The back button does nothing on this screen
		return;
	}

	private Button customizeButton = null;
	private Button skipButton = null;
}
