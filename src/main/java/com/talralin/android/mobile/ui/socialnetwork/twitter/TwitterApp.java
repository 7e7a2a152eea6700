package com.talralin.android.mobile.ui.socialnetwork.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;

/**
 * The user's Twitter account: signs in through OAuth 1.0a (the Twitter sign-in page in a dialog),
 * keeps the access token in TwitterSession and posts status updates with it.
 */
public class TwitterApp {
	private static final String LOG_TAG = TwitterApp.class.getName();

	/** Replaces the twitter_url setting when set. */
	public static final String URL_PROPERTY = "talralin.twitter.url";
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/** Where the sign-in page sends the browser back; the dialog catches it. */
	private static final String CALLBACK_URL = "twitterapp://connect";

	private final Context mContext;
	private final String mUrl;
	private final TwitterSession mSession;
	private final OAuthConsumer mHttpOauthConsumer;
	private final OAuthProvider mHttpOauthprovider;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TwDialogListener mListener;

	public TwitterApp(Context context) {
		mContext = context;
		mUrl = System.getProperty(URL_PROPERTY, context.getString(R.string.twitter_url));
		mSession = new TwitterSession(context);
		mHttpOauthConsumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		mHttpOauthprovider = new DefaultOAuthProvider(mUrl + "oauth/request_token", mUrl + "oauth/access_token",
				mUrl + "oauth/authorize");
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	/** True when a token and its secret are stored. */
	public boolean hasAccessToken() {
		return mSession.getAccessToken() != null;
	}

	/**
	 * Gets a request token off the UI thread and shows the sign-in page. The listener hears
	 * onComplete with the user name once the access token is stored, or onError.
	 */
	public void authorize() {
		new Thread() {
			public void run() {
				try {
					final String url = mHttpOauthprovider.retrieveRequestToken(mHttpOauthConsumer, CALLBACK_URL);
					mHandler.post(new Runnable() {
						public void run() {
							new TwitterDialog(url).show();
						}
					});
				} catch (Exception e) {
					fail(e);
				}
			}
		}.start();
	}

	/** Trades the verifier for the access token off the UI thread and stores it. */
	private void processVerifier(final String verifier) {
		new Thread() {
			public void run() {
				try {
					mHttpOauthprovider.retrieveAccessToken(mHttpOauthConsumer, verifier);
					final String username = mHttpOauthprovider.getResponseParameters().getFirst("screen_name");
					mSession.storeAccessToken(mHttpOauthprovider, mHttpOauthConsumer, username);
					mHandler.post(new Runnable() {
						public void run() {
							if (mListener != null) {
								mListener.onComplete(username);
							}
						}
					});
				} catch (Exception e) {
					fail(e);
				}
			}
		}.start();
	}

	private void fail(final Exception e) {
		Logger.Log.logException(LOG_TAG, e);
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onError(String.valueOf(e.getMessage()));
				}
			}
		});
	}

	/** Posts the status with the stored access token. */
	public void updateStatus(String status) throws Exception {
		AccessToken token = mSession.getAccessToken();
		if (token == null) {
			throw new IllegalStateException("Twitter is not linked");
		}
		ConfigurationBuilder configuration = new ConfigurationBuilder().setRestBaseURL(mUrl + "1/")
				.setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(CONSUMER_SECRET)
				.setOAuthAccessToken(token.getToken()).setOAuthAccessTokenSecret(token.getTokenSecret());
		new TwitterFactory(configuration.build()).getInstance().updateStatus(status);
	}

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	/** The Twitter sign-in page; closing it without signing in is an error. */
	private class TwitterDialog extends Dialog {
		private final String mAuthUrl;

		TwitterDialog(String authUrl) {
			super(mContext);
			mAuthUrl = authUrl;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			WebView webView = new WebView(getContext());
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!url.startsWith(CALLBACK_URL)) {
						return false;
					}
					setOnCancelListener(null);
					dismiss();
					processVerifier(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
			});
			webView.loadUrl(mAuthUrl);
			setContentView(webView);
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mListener != null) {
						mListener.onError("Canceled");
					}
				}
			});
		}
	}
}
