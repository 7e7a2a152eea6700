package com.talralin.android.mobile.ui.socialnetwork.twitter;

import android.content.Context;

import com.talralin.android.logging.Logger;

/**
 * The user's Twitter account, kept in TwitterSession. Signing in and posting are not joined to a
 * Twitter service yet: both report to the listener that no account is linked.
 */
public class TwitterApp {
	private static final String LOG_TAG = TwitterApp.class.getName();

	private TwitterSession mSession;
	private TwDialogListener mListener;

	public TwitterApp(Context context) {
		mSession = new TwitterSession(context);
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	/** True when a token and its secret are stored. */
	public boolean hasAccessToken() {
		return mSession.getAccessToken() != null;
	}

	public void authorize() {
		Logger.Log.v(LOG_TAG, "authorize: no Twitter service");
		if (mListener != null) {
			mListener.onError("Twitter is not linked");
		}
	}

	public void updateStatus(String status) throws Exception {
		throw new Exception("Twitter is not linked");
	}

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}
}
