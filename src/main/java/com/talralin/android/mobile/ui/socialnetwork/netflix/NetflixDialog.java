/*
 * Shows the OAuth login page in a WebView inside a dialog and reports the outcome through the
 * NetFlix.NetflixDialogListener passed in. onCreate builds a loading spinner and a vertical
 * layout, then lets setUpWebView start loading mUrl and add a close label. It then sizes the
 * layout in pixels from fixed dp dimensions. NetflixWebViewClient watches each navigation: a URL
 * that starts with the callback prefix has its oauth_verifier handed to
 * NetFlix.negotiateAccessToken, and on success the client calls onComplete and closes the dialog.
 * The back key, the close label and page load errors all call onError.
 */
package com.talralin.android.mobile.ui.socialnetwork.netflix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talralin.android.mobile.R;

/**
 * <p>
 * Dialog hosting the Netflix login process.
 * 
 */

 public class NetflixDialog extends Dialog {

	private static final String TAG = "Netflix-WebView";
	/**
	 * Pixel gap between the title text and its close icon, applied through
	 * setCompoundDrawablePadding.
	 */
	private static final int PADDING = 300;
	private String mUrl;
	private NetFlix.NetflixDialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;
	public TextView mTitle;
	/**
	 * Dialog size in dp as {width, height}; onCreate multiplies these by the display density.
	 */
	private static final float[] DIMENSIONS_LANDSCAPE = { 320, 480 };
	private static final float[] DIMENSIONS_PORTRAIT = { 280, 420 };
	/**
	 * Shared by the WebView so it fills the content layout.
	 */
	private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	public NetflixDialog(Context context, String url,
			NetFlix.NetflixDialogListener listener) {
		super(context);
		this.mUrl = url;
		this.mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addContentView, because Android only accepts window features before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Created before setUpWebView starts loading, because onPageStarted shows this spinner.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);

		setUpWebView();

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources()
				.getDisplayMetrics().density;
		// When the width is below the height, the portrait size is used. With density 1.5, the
		// portrait width is 280*1.5+0.5 = 420.5, truncated to 420 px, and the height is
		// 420*1.5+0.5 = 630.5, truncated to 630 px; adding 0.5 rounds to the nearest pixel.
		float[] dimensions = (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT
				: DIMENSIONS_LANDSCAPE;
		addContentView(mContent, new FrameLayout.LayoutParams(
				(int) (dimensions[0] * scale + 0.5f),
				(int) (dimensions[1] * scale + 0.5f)));
	}

	@Override
	public void onBackPressed() {
		// Reports the URL as an error before the default handling cancels the dialog.
		mListener.onError(mUrl);
		super.onBackPressed();
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new NetflixWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Loading starts here, so the client set above must already be in place to see the first
		// page and any callback redirect.
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mTitle = new TextView(getContext());
		Drawable img = getContext().getResources().getDrawable(R.drawable.close);
		mTitle.setCompoundDrawablePadding(PADDING);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
		// Clicking the close label reports onError with the URL, when a listener exists, and
		// always dismisses the dialog.
		mTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onError(mUrl);
				}
				NetflixDialog.this.dismiss();
			}
		});
		// The label is a child of the WebView, so it sits over the page instead of above it.
		mWebView.addView(mTitle);

		mContent.addView(mWebView);
	}

	private class NetflixWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "Redirecting URL " + url);
			// Returning true keeps the WebView from loading the URL. Only the callback URL is held
			// back this way; every other URL returns false and loads normally.
			boolean retValue = true;
			if (url.startsWith("Tvapp://stage.tvapp.example/netflix_oauth_token.aspx")) {
				// The callback uses a custom scheme; swap it for http so the query can be parsed.
				Uri uri = Uri.parse(url.replace("Tvapp", "http"));
				String oauth_verifier = uri.getQueryParameter("oauth_verifier");
				// If negotiation fails, the dialog stays open and nothing is reported.
				boolean check = NetFlix.negotiateAccessToken(oauth_verifier);
				if (check) {
					mListener.onComplete("Netflix");
					NetflixDialog.this.dismiss();
				}
			} else {
				retValue = false;
			}
			return retValue;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.d(TAG, "Page error: " + description);

			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any page error closes the dialog and passes the error description, not a URL, to
			// onError.
			mListener.onError(description);
			NetflixDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "Loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			// The spinner is shown on each page start and hidden on each page finish, so it
			// appears again for every redirect.
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mSpinner.dismiss();
		}
	}

}
