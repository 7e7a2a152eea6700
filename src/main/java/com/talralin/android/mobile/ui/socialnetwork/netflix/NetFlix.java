package com.talralin.android.mobile.ui.socialnetwork.netflix;

import android.app.Activity;
import android.content.Context;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * Links a Netflix account through OAuth 1.0a: a request token, the Netflix sign-in page in a
 * NetflixDialog, then the access token, which NetflixSession keeps. The consumer and provider are
 * static, so the dialog and the session reach the ones of the link in progress.
 */
public class NetFlix {

	private static final String LOG_TAG = NetFlix.class.getName();

	/** Replaces the netflix_url setting when set. */
	public static final String URL_PROPERTY = "talralin.netflix.url";
	/** Where the sign-in page sends the browser back; NetflixDialog catches it. */
	static final String CALLBACK_URL = "Tvapp://stage.tvapp.example/netflix_oauth_token.aspx";

	public static OAuthProvider oaprovider;
	public static OAuthConsumer oaconsumer;

	/** Starts a new link against the service of the netflix_url setting. */
	public NetFlix(Context context) {
		String url = System.getProperty(URL_PROPERTY, context.getString(R.string.netflix_url));
		oaconsumer = new DefaultOAuthConsumer(ApiKeys.getConsumerKey(), ApiKeys.getConsumerSecret());
		oaprovider = new DefaultOAuthProvider(url + "oauth/request_token", url + "oauth/access_token", url + "oauth/authorize");
	}

	/**
	 * Gets a request token off the UI thread, then shows the sign-in page. The listener hears
	 * onComplete once the access token is in, or onError.
	 */
	public void authorize(final Activity activity, final NetflixDialogListener listener) {
		new Thread() {
			public void run() {
				try {
					final String url = oaprovider.retrieveRequestToken(oaconsumer, CALLBACK_URL);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							new NetflixDialog(activity, url, listener).show();
						}
					});
				} catch (final Exception e) {
					Logger.Log.logException(LOG_TAG, e);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onError(e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	/** Trades the verifier the sign-in page gave for the access token; false when that fails. */
	public static boolean negotiateAccessToken(String verifier) {
		try {
			oaprovider.retrieveAccessToken(oaconsumer, verifier);
			return true;
		} catch (Exception e) {
			Logger.Log.logException(LOG_TAG, e);
			return false;
		}
	}

	/** Told how the link ended. */
	public interface NetflixDialogListener {
		void onComplete(String value);

		void onError(String value);
	}
}
