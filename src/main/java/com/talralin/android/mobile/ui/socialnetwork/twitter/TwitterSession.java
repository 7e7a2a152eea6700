/*
 * Stores an OAuth token, its secret and a user name in a private preferences file, and rebuilds a
 * twitter4j AccessToken from them. The preferences object is static, so each new TwitterSession
 * repoints it for every user of the class. Each instance keeps its own editor, and each write
 * method commits it.
 */
package com.talralin.android.mobile.ui.socialnetwork.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

import twitter4j.http.AccessToken;

public class TwitterSession {
	private static final String SHARED = "Twitter_Preferences";
	public SharedPreferences.Editor editor;
	private static final String TWEET_AUTH_KEY = "oauth_token";
	private static final String TWEET_AUTH_SECRET_KEY = "oauth_token_secret";
	private static final String TWEET_USER_NAME = "user_name";
	/** Static variables */
	public static SharedPreferences sharedPref;

	public TwitterSession(Context context) {

		sharedPref = context.getSharedPreferences(SHARED,
				Context.MODE_PRIVATE);

		editor = sharedPref.edit();
	}

	public void storeAccessToken(OAuthProvider mHttpOauthprovider,
			OAuthConsumer mHttpOauthConsumer, String username) {
		// This writes without clearing first, so other keys in the file remain.
		editor.putString(TWEET_AUTH_KEY, mHttpOauthConsumer.getToken());
		editor.putString(TWEET_AUTH_SECRET_KEY,
				mHttpOauthConsumer.getTokenSecret());
		editor.putString(TWEET_USER_NAME, username);
		editor.commit();

	}

	public void resetAccessToken() {
		// Putting null removes a key, so afterwards getAccessToken returns null and getUsername
		// returns an empty string.
		editor.putString(TWEET_AUTH_KEY, null);
		editor.putString(TWEET_AUTH_SECRET_KEY, null);
		editor.putString(TWEET_USER_NAME, null);
		editor.commit();
	}

	public String getUsername() {
		return sharedPref.getString(TWEET_USER_NAME, "");
	}

	public AccessToken getAccessToken() {
		String token = sharedPref.getString(TWEET_AUTH_KEY, null);
		String tokenSecret = sharedPref.getString(
				TWEET_AUTH_SECRET_KEY, null);

		// Both parts must be stored; a token without its secret yields null.
		if (token != null && tokenSecret != null) {
			return new AccessToken(token, tokenSecret);
		} else
			return null;
	}

}
