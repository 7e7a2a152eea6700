/*
 * Persists OAuth tokens and the member id in a private preferences file. It also keeps the access
 * token, its secret, the user id and the NetFlix instance in static fields shared by every
 * instance. saveRequestToken stores the request pair, and saveSettings copies the access pair and
 * user id from a NetFlix into both the statics and the file. isExistingUser reads only the file,
 * so it reports true only after saveSettings or storeAccessToken has committed both token parts.
 * saveRequestToken, resetAccessToken and saveSettings each clear the whole file before writing.
 */
package com.talralin.android.mobile.ui.socialnetwork.netflix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.SortedSet;

public class NetflixSession {
	private static final String SHARED = "Netflix_Preferences";
	private SharedPreferences.Editor editor;
	private static NetFlix mNetflix;
	/**
	 * These are static, so values set by saveSettings can be read through the static getters
	 * without holding an instance.
	 */
	private static String accessToken, accessTokenSecret, userId;

	// Shared Preference.
	protected static final String RT_KEY = "request_token";
	protected static final String RTS_KEY = "request_token_secret_id";
	protected static final String ACCESS_TOKEN_KEY = "token_id";
	protected static final String ACCESS_TOKEN_SECRET_KEY = "token_secret_id";
	protected static final String MEMBER_ID_KEY = "member_id";

	private SharedPreferences sharedPref;

	public NetflixSession(Context context) {
		sharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		// One editor is kept per instance and reused for every write; each write method commits
		// it.
		editor = sharedPref.edit();
	}

	/**
	 * Is existing user?
	 * 
	 * @return true if an access token and its secret are stored
	 */
	public boolean isExistingUser() {
		String rt = sharedPref.getString(ACCESS_TOKEN_KEY, null);
		String rts = sharedPref.getString(ACCESS_TOKEN_SECRET_KEY, null);
		return (rt != null && rts != null);
	}

	public void saveRequestToken(String rt, String rts) {
		// Clearing first removes any stored access token, so isExistingUser returns false until a
		// new access pair is saved.
		editor.clear();
		editor.putString(RT_KEY, rt);
		editor.putString(RTS_KEY, rts);
		editor.commit();
	}

	/**
	 * Unlike the other writers, this one does not clear first, so a stored request token remains;
	 * a null user writes nothing.
	 */
	public void storeAccessToken(User user) {
		if (user != null) {
			editor.putString(MEMBER_ID_KEY, user.getUserId());
			editor.putString(ACCESS_TOKEN_KEY, user.getAccessToken());
			editor.putString(ACCESS_TOKEN_SECRET_KEY,
					user.getAccessTokenSecret());
			editor.commit();
		}
	}

	public void resetAccessToken() {
		// After clear, the null puts add nothing, so the committed file holds no keys and
		// isExistingUser returns false.
		editor.clear();
		editor.putString(MEMBER_ID_KEY, null);
		editor.putString(ACCESS_TOKEN_KEY, null);
		editor.putString(ACCESS_TOKEN_SECRET_KEY, null);
		editor.commit();
	}

	public void saveSettings(NetFlix NetFlix) {
		
		setmNetflix(NetFlix);
		// The user id comes from oaprovider's response parameters and the token pair from
		// oaconsumer, so both must be populated on the NetFlix passed in.
		SortedSet<String> userSet = NetFlix.oaprovider.getResponseParameters()
				.get("user_id");

		String[] userIds = userSet.toArray(new String[userSet.size()]);

		// Strip the surrounding brackets from Arrays.toString
		String userid = Arrays.toString(userIds);
		// Joins every user_id value: one id abc gives [abc] and then abc, two ids a and b give a,
		// b, and an empty set gives an empty string.
		userid = userid.substring(1, userid.length() - 1);
		setUserId(userid);
		setAccessToken(NetFlix.oaconsumer.getToken());
		setAccessTokenSecret(NetFlix.oaconsumer.getTokenSecret());

		editor.clear();
		editor.putString(MEMBER_ID_KEY, getUserId());
		editor.putString(ACCESS_TOKEN_KEY, getAccessToken());
		editor.putString(ACCESS_TOKEN_SECRET_KEY, getAccessTokenSecret());
		editor.commit();
	}
	
	

	public static String getAccessToken() {
		return accessToken;
	}

	public static void setAccessToken(String accessToken) {
		NetflixSession.accessToken = accessToken;
	}

	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String userId) {
		NetflixSession.userId = userId;
	}

	public static String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public static void setAccessTokenSecret(String accessTokenSecret) {
		NetflixSession.accessTokenSecret = accessTokenSecret;
	}

	public static NetFlix getNetflix() {
		return mNetflix;
	}

	public static void setmNetflix(NetFlix mNetflix) {
		NetflixSession.mNetflix = mNetflix;
	}

}
