/*
 * Collects a five-character zip code and passes it in the "zipcode" extra to
 * ProviderSelectionActivity, closing itself. The field is prefilled from the same extra when a
 * lineup screen sends the user back. It is then overwritten by the postal code geocoded from the
 * last known location when one is found. Back opens the Dashboard only if the client already holds
 * a lineup ID above 0; otherwise it just closes.
 */
package com.talralin.android.gtv.lineup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.controll.ButtonControll;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.ui.xlarge.Dashboard;
import com.talralin.android.logging.Logger;

import java.io.IOException;
import java.util.List;

/***
 * A simple page with an EditText. Enter your Zip Code, then go to the next
 * activity
 */
public class ProviderZipCodeActivity extends Activity implements View.OnKeyListener {
	public static final int         PROVIDER_SELECTED = 1001;

	private static final String     LOG_TAG           = ProviderZipCodeActivity.class.getName();

	private EditText                mZipCodeEditText;
	private Button                  mSubmitButton;
	private LinearLayout            mSubmitLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.gtv_provider_zipcode_view);
		try {
			mSubmitLayout = (LinearLayout) findViewById(R.id.gtv_zipbutton_id);
			mZipCodeEditText = (EditText) findViewById(R.id.gtv_zipcode);
			// A lineup screen that sends the user back passes the zip code to prefill.
			mZipCodeEditText.setText(getIntent().getStringExtra("zipcode"));

			// Caps input at five characters; submitClick rejects anything shorter, so only exactly
			// five characters get through, digits or not.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(5);
			mZipCodeEditText.setFilters(FilterArray);

			mSubmitButton = new ButtonControll(ProviderZipCodeActivity.this, "SUBMIT", new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT), R.drawable.gtv_loginbutton_selector);

			ViewGroup.LayoutParams submitLayoutParams = mSubmitButton.getLayoutParams();
			submitLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			submitLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			mSubmitButton.setLayoutParams(submitLayoutParams);

			mSubmitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ProviderZipCodeActivity.this.submitClick();
				}
			});

			mSubmitLayout.addView(mSubmitButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));

			mZipCodeEditText.setOnKeyListener(this);
			mSubmitButton.setOnKeyListener(this);

			// Set the current location, if possible
			try {
				LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
				
				// If no location is known, the calls below fail, and the outer catch logs it while
				// the screen stays usable.
				Location location = locationManager.getLastKnownLocation("static");

				Geocoder geocoder = new Geocoder(this);

				List<Address> list;
				try {
					// Asks for at most one address, the only one used.
					list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

					// A found address replaces any prefilled zip and moves focus to submit so one
					// press continues; without one, focus goes to the field.
					if (list.size() > 0) {
						Address address = list.get(0);

						mZipCodeEditText.setText(address.getPostalCode());
						mSubmitButton.requestFocus();
					} else {
						mZipCodeEditText.requestFocus();
					}
				} catch (IOException e) {
					Logger.Log.logException("Geocoder error", e);
				}
			} catch (Exception e) {
				Logger.Log.logException("No location: %s", e);
			}
		} catch (Exception e) {
			Logger.Log.logException(LOG_TAG, e);
		}
	}
	
	@Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            	// Return to the dashboard only if a lineup is already set
            	if (TalraLinClient.getInstance().getLineupId() > 0) {
            		Intent i = new Intent(this, Dashboard.class);
                    startActivity(i);
            	}
            	finish();
            }
        }

        // Returns false even for back, so the key is not consumed here.
        return false;
    }

	protected void submitClick() {
		String zipCode = mZipCodeEditText.getText().toString();

		if (TextUtils.isEmpty(zipCode) || zipCode.length() < 5) {
			mZipCodeEditText.setError("You must have 5 characters in your zip code.");
		} else {
			Intent i = new Intent(this, ProviderSelectionActivity.class);
			i.putExtra("zipcode", zipCode);
			startActivity(i);
			finish();
		}
	}
}
