/*
 * Lets the user enter a five-digit postal code, pre-filled where possible by reverse-geocoding the
 * device's last known location, and submits it to the lineup API. The asynchronous API result is
 * posted to a Handler, which stores the lineup info in ProviderUtil and opens
 * ProviderSelectionActivity for a result. A RESULT_CLOSE_ALL reply ends this screen too.
 * setProviderListener must run before setPostalCode, because it assigns the views that
 * setPostalCode writes to.
 */
package com.talralin.android.mobile.lineup;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.ProviderLineupInfo;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.android.utility.TextHelpers;

import java.io.IOException;
import java.util.List;

public class ProviderZipCodeActivity extends Dashboard{
	
	private static final String LOG_TAG = ProviderZipCodeActivity.class.getSimpleName();
	private static final int ACTIVITY_CONTINUE = 1;
	/**
	 * A Handler built with no looper argument binds to the thread constructing the activity, so
	 * messages posted from the API callback are handled there.
	 */
	private ProviderZipCodeActivityHandler updateHandler = new ProviderZipCodeActivityHandler();
	private EditText mZipCodeEditText;
	private Button mSubmitButton;
	private ViewStub stub;
	/**
	 * Rebuilt on every text change to hold one length filter of 5.
	 */
	private InputFilter[] FilterArray;
	
	@Override
	protected int getMainViewId() {
		return R.layout.provider_main;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loading indicator stays hidden until submitClick starts a lookup, and is hidden
		// again on failure or in the handler.
		stub = (ViewStub) findViewById(R.id.loading_stub);
		stub.setVisibility(View.GONE);
		setProviderListener();
		setPostalCode();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skips the prefill when the views were never found.
		if (mZipCodeEditText != null) {
			setPostalCode();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode alone, so any child returning RESULT_CLOSE_ALL closes this screen
		// as well.
		switch(resultCode) {
			case ProviderUtil.RESULT_CLOSE_ALL:
				// Opened without a caller to return to (by showProviderView): go on to loading.
				if (getCallingActivity() == null) {
					startActivity(new Intent(this, LoadModal.class));
				}
				// Passes the same code on, so this screen's own caller can close in turn.
				setResult(ProviderUtil.RESULT_CLOSE_ALL);
				finish();
				break;
	
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Pre-populates the edit text with the postal code if one can be determined
	 * Take a focus if none is found
	 */
	private void setPostalCode() {
		/** Try to do a reverse location lookup */
		try {
			// Tries each provider in turn; the first with a last known location whose addresses
			// give a non-empty postal code wins.
			final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			final List<String> providers = lm.getAllProviders();
			Geocoder gc = null;
			String postalCode = null;
			for (String nextProvider : providers) {
				final Location l = lm.getLastKnownLocation(nextProvider);
				if (l != null) {
					if (gc == null) {
						gc = new Geocoder(this);
					}
					try {
						// Asks for up to 100 addresses and keeps the first non-empty postal code
						// among them.
						final List<Address> addresses = gc.getFromLocation(l.getLatitude(),
								l.getLongitude(), 100);
						if (addresses != null && addresses.size() > 0) {
							for (Address a : addresses) {
								postalCode = a.getPostalCode();
								if (postalCode != null && postalCode.length() > 0) {
									break;
								}
							}
						}
						if (postalCode != null && postalCode.length() > 0) {
							break;
						}
					} catch (IOException e) {
						// A geocoder I/O failure for one provider is only logged, and the loop
						// moves on to the next provider.
						Logger.Log.logException("Geocoder error", e);
					}
				}
			}
			// With a code found, focus goes to the submit button so the user only has to confirm.
			if (postalCode != null && postalCode.length() > 0) {
				mZipCodeEditText.setText(postalCode);
				mSubmitButton.requestFocus();
				return;
			}
		} catch (Exception e) {
			// Any other failure is logged and falls through to focusing the input box.
			Logger.Log.logException("No location: %s", e);
		}
		
		/** Default is to take focus */
		mZipCodeEditText.requestFocus();
	}
	
	private void setProviderListener(){
		try {
			mZipCodeEditText = (EditText) findViewById(R.id.search_box);
			mSubmitButton = (Button) findViewById(R.id.zip_search_button);
			
			mZipCodeEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Uses the field's whole current length rather than the count of changed
					// characters.
					final int textLength = mZipCodeEditText.getText().length();
					
					// Filter for max 5 input
					FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(5);
					mZipCodeEditText.setFilters(FilterArray);
					
					// For example, "9021" disables the button and "90210" enables it.
					if(5==textLength) { 
						// Length == 5, enable the button.
						mSubmitButton.setEnabled(true);
					}
					else if (textLength<5) {
						// Length < 5, Disable the button.
						mSubmitButton.setEnabled(false);
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			}); 

			mSubmitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					submitClick();
				}
		    });

		} catch (Exception e) {
			Logger.Log.logException(LOG_TAG, e);
		}
	}
	
	protected void submitClick() {
		// Only text of exactly five characters goes on; anything else makes the click do nothing.
		if(!TextHelpers.isNullOrEmpty(mZipCodeEditText.getText())|| mZipCodeEditText.getText().length()==5 ){
			if(mZipCodeEditText.getText().length() == 5 ){
				final InputMethodManager imm =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            // The keyboard is hidden before the loading indicator is shown.
	            imm.hideSoftInputFromWindow(mZipCodeEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				stub.setVisibility(View.VISIBLE);
				final String zipCode = mZipCodeEditText.getText().toString();
				try {
					// The request runs asynchronously: either failure callback hides the indicator
					// after the default handling, and success is routed through updateHandler.
					TalraLinClient.getInstance().getLineupInfoForPostalCode(zipCode)
							.beginExecute(new TalraLinClient.DefaultApiCallbackHandler<ProviderLineupInfo>() {
						
						@Override
						public void onApiExceptionHandler(ApiException ex) {
							super.onApiExceptionHandler(ex);
							stub.setVisibility(View.GONE);
						}
						@Override
						public void onExceptionHandler(Exception ex) {
							super.onExceptionHandler(ex);
							stub.setVisibility(View.GONE);
						}

						@Override
						public void onCompletedHandler(ProviderLineupInfo result) {
							// The result travels in obj and is tagged with ACTIVITY_CONTINUE so
							// the handler can pick it out.
							final Message msg = new Message();
							msg.what = ACTIVITY_CONTINUE;
							msg.obj = result;
							updateHandler.sendMessage(msg);
						}
					});
				} catch (Exception e) {
					// An exception thrown while starting the request is only logged.
					Logger.Log.logException(LOG_TAG, e);
				}
			}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mZipCodeEditText != null) {
			// The box is cleared first so that, with no location, the old code does not linger.
			mZipCodeEditText.setText("");
		}
		setPostalCode ();
	}
	
	private class ProviderZipCodeActivityHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Logger.Log.v(LOG_TAG, "handleMessage %s", msg);
			switch (msg.what) {
			case ACTIVITY_CONTINUE:
				stub.setVisibility(View.GONE);
				// The lineup info is stored in ProviderUtil for the selection screen, and the
				// entered code is sent as the "ZipValue" extra.
				ProviderUtil.setProviderLineupInfo((ProviderLineupInfo)msg.obj);
				final Intent mProviderActivityIntent = new Intent(ProviderZipCodeActivity.this,
						ProviderSelectionActivity.class);
				mProviderActivityIntent.putExtra("ZipValue", mZipCodeEditText.getText().toString());
				// Request code 0 is not checked in onActivityResult; only the result code matters
				// there.
				startActivityForResult(mProviderActivityIntent, 0);
				break;
			default:
				break;
			}
		}

	}
}
