/*
 * Shows a text modal chosen by the "ID" intent extra; only id 7 has content. For id 7 it shows a
 * device warning built from the "ActiveDevice" and "lineupName" extras, makes the footer visible,
 * labels the button "Close" and wires a checkbox. The checkbox stores a hide flag under getKey(Id)
 * in the "btvmodal" preferences, which Modal.displayModal reads. The button finishes the modal
 * and, when labelled "next", also opens Login.
 */
package com.talralin.android.mobile.ui.modal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.login.Login;

import java.util.MissingResourceException;

/**
 * Modal used to display text
 */
public class TextModal extends Modal {

	static final String LOG_TAG = TextModal.class.getName();

	private TextView mTextView;

	private RelativeLayout mModalFooter;

	private Button mConfirmationButton;

	private CheckBox mShowOption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.textmodal);
		// getExtras() must not be null; a missing "ID" reads as 0 and falls into the default
		// branch, leaving the text empty.
		int miscID = getIntent().getExtras().getInt("ID");
		mTextView = (TextView) findViewById(R.id.modal_text);
		mModalFooter = (RelativeLayout) findViewById(R.id.modalFooter);
		mShowOption = (CheckBox) findViewById(R.id.check_button);
		mConfirmationButton = (Button) findViewById(R.id.next_button);
		mConfirmationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The button's route depends on its current label, so for id 7, where it is
				// relabelled "Close", a click only finishes.
				if (mConfirmationButton.getText().toString()
						.equalsIgnoreCase("next")) {
					finish();
					// finish() only schedules the close, so the Login activity is still started.
					Intent loginMenu = new Intent(TextModal.this, Login.class);
					startActivity(loginMenu);
				}
				else {
					finish();
				}
			}
		});
		showView(miscID);

	}

	/**
	 * Displays text according to the Id associated
	 * 
	 * @param Id
	 *            Id associated with a text
	 */
	public void showView(final int Id) {

		try {
			switch (Id) {
			    case 7:
				    try {
					    Bundle extraBundle = getIntent().getExtras();
					    String affiliationString = extraBundle
					    		.getString("ActiveDevice");
					    String affiliateString = extraBundle
					    		.getString("lineupName");
					    String text = getResources().getString(
					    		R.string.device_warning_text);
					    // The placeholders are filled in order: the active device first, then the
					    // lineup name.
					    text = String.format(text, affiliationString,
					    		affiliateString);
					    mTextView.setText(text);
					    mModalFooter.setVisibility(View.VISIBLE);
					    mConfirmationButton.setText("Close");
					    mShowOption
					    		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					    			public void onCheckedChanged(
					    					CompoundButton buttonView,
					    					boolean isChecked) {
					    				// mContext is the static context set through
					    				// Modal.setContext; until it is set, toggling the box
					    				// saves nothing.
					    				if (mContext != null) {
					    					String key = getKey(Id);
					    					SharedPreferences settings = mContext
					    							.getSharedPreferences(
					    									"btvmodal", 0);
					    					SharedPreferences.Editor editor = settings
					    							.edit();
					    					if (isChecked) {
					    						// true means hide, because displayModal returns
					    						// false when the stored flag is true.
					    						editor.putBoolean(key, true);
					    					}
					    					else {
					    						editor.putBoolean(key, false);
					    					}
					    					// commit writes synchronously, so the flag is saved
					    					// before the modal can close.
					    					editor.commit();
					    				}
					    			}
					    		});
				    }
				    catch (MissingResourceException e) {
					    Logger.Log.logException(LOG_TAG, e);
				    }

				    break;
			    default:
				    break;
			}
		}
		catch (Exception e) {
			// Any other failure is logged, and the modal keeps whatever was already set up.
			Logger.Log.logException(LOG_TAG, e);
		}
	}

}
