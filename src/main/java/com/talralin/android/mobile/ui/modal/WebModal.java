/*
 * Shows a web page in a WebView, chosen by the "ID" intent extra, with a footer button. Id 0 loads
 * its page and shows a hide checkbox that stores a flag under getKey(Id) in the "btvmodal"
 * preferences. Ids 1 to 5 load their pages and switch to the Close UI. The button uses its label
 * to decide: "next" opens GetStartedView when BUILD_STATE is 8 and the loading activity otherwise,
 * and any other label finishes. webShow configures the WebView on every call and registers a
 * JavaScript interface whose showHTML records the page length.
 */
package com.talralin.android.mobile.ui.modal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.introexperience.GetStartedView;
import com.talralin.android.mobile.utility.ViewHelpers;

/**
 * Modal View used to view web based pages (HTML content)
 */
public class WebModal extends Modal {

	static final String LOG_TAG = WebModal.class.getName();

	private WebView mWeb;

	private RelativeLayout initialOption;

	private Button confirmationButton;

	private CheckBox showOption;

	/**
	 * Length in characters of the last HTML passed to showHTML, and 0 when that value was null.
	 */
	private int mHTMLSize = 0;

	private int mState;

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Loads a new web page within the current WebView.
		 * 
		 * @param view
		 *            WebView
		 * @param url
		 *            Web page URL
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Loading the URL here and returning true keeps link navigation inside this WebView
			// rather than handing it to another app.
			view.loadUrl(url);
			return true;
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewHelpers.preferredOrientation(this);
		setContentView(R.layout.webmodal);
		// Missing extras read as 0, so a missing "ID" shows page 0 with the hide checkbox.
		int miscID = getIntent().getExtras().getInt("ID");
		mState = getIntent().getExtras().getInt("BUILD_STATE");
		showOption = (CheckBox) findViewById(R.id.check_button);
		confirmationButton = (Button) findViewById(R.id.next_button);
		initialOption = (RelativeLayout) findViewById(R.id.webModalFooter);
		if (confirmationButton != null) {
			confirmationButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {

					if (confirmationButton.getText().toString()
							.equalsIgnoreCase("next")) {
						// Only BUILD_STATE 8 goes to GetStartedView; the loading-activity path
						// does not finish this modal here.
						if (mState == 8) {
							Intent getStartedIntent = new Intent(WebModal.this,
									GetStartedView.class);
							startActivity(getStartedIntent);
							finish();
						}
						else {
							ViewHelpers.launchLoadingActivity(WebModal.this);
						}
					}
					else {
						finish();
					}
				}
			});
		}
		showWebView(miscID);
	}

	/**
	 * Loads a web page
	 * 
	 * @param Id
	 *            Id of a Modal associated to a specific web page
	 */
	public void showWebView(final int Id) {

		try {
			switch (Id) {
			    case 0:
				    webShow("http://www.tvshows.example/redirect.aspx?btvredirectid=100000037");
				    // Id 0 leaves the button label as the layout sets it, so the "next" routing
				    // applies.
				    initialOption.setVisibility(View.VISIBLE);
				    showOption
				    		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				    			public void onCheckedChanged(
				    					CompoundButton buttonView,
				    					boolean isChecked) {

				    				String key = getKey(Id);
				    				// Uses the same preferences file and key scheme as
				    				// Modal.displayModal, so ticking the box hides this modal next
				    				// time.
				    				SharedPreferences settings = mContext
				    						.getSharedPreferences("btvmodal", Context.MODE_PRIVATE);
				    				SharedPreferences.Editor editor = settings
				    						.edit();
				    				if (isChecked) {
				    					editor.putBoolean(key, true);
				    				}
				    				else {
				    					editor.putBoolean(key, false);
				    				}
				    				editor.commit();
				    			}
				    		});
				    break;
			    // Ids 1 and 2 switch the UI before loading and 3 to 5 after, with the same end
			    // state; ids outside 0 to 5 load nothing.
			    case 1:
				    showCloseUI();
				    webShow("http://www.tvshows.example/redirect.aspx?btvredirectid=100000010");
				    break;
			    case 2:
				    showCloseUI();
				    webShow("http://www.tvshows.example/redirect.aspx?btvredirectid=100000011");
				    break;
			    case 3:
				    webShow("http://www.tvshows.example/redirect.aspx?btvredirectid=100000012");
				    showCloseUI();
				    break;
			    case 4:
				    webShow("http://www.tvshows.example/redirect.aspx?btvredirectid=100000027");
				    showCloseUI();
				    break;
			    case 5:
				    webShow("http://www.tvshows.example/redirect.aspx?btvredirectid=100000028");
				    showCloseUI();
				    break;

			}
		}
		catch (Exception e) {
			Logger.Log.logException(LOG_TAG, e);
		}
	}

	/**
	 * Sets up Close user interface for the Modal
	 */
	private void showCloseUI() {

		// Hides the footer that holds the hide checkbox, and the "Close" label makes a click take
		// the finish path.
		initialOption.setVisibility(View.GONE);
		confirmationButton.setText("Close");
	}

	/**
	 * Loads a new web page within the current WebView
	 * 
	 * @param mPage
	 *            String Web page URL
	 */
	public void webShow(String mPage) {

		try {
			// The view is looked up and configured on each call, with JavaScript and the client
			// set before the page loads.
			mWeb = (WebView) findViewById(R.id.web_engine);
			mWeb.getSettings().setJavaScriptEnabled(true);
			mWeb.setWebViewClient(new MyWebViewClient());
			if (mPage != null) {
				mWeb.loadUrl(mPage); // Load the first page.
			}
			/* An instance of this class will be registered as a JavaScript interface */
			if (Build.VERSION.SDK_INT >= 17) {
				// Registered only on API 17 and later, where JavaScript can call only methods
				// marked @JavascriptInterface, here showHTML.
				mWeb.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
			}
		}
		catch (Exception e) {
			Logger.Log.logException(LOG_TAG, e);
		}
	}

	/*
	 * An instance of this class will be registered as a JavaScript interface
	 */
	class JavaScriptInterface {

		@JavascriptInterface
		public void showHTML(String html) {

			// Reset first so that a null argument leaves 0; for example, "<p>a</p>" stores 8.
			mHTMLSize = 0;
			if (html != null) {
				mHTMLSize = html.length();
				Logger.Log.d(
						LOG_TAG,
						"HTML content is: " + html + "\nSize:" + mHTMLSize
								+ " bytes");
			}
		}
	}

	/**
	 * 
	 * @param keyCode
	 *            key
	 * @param event
	 *            key event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key finishes the modal, and the event is still passed to the superclass.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
