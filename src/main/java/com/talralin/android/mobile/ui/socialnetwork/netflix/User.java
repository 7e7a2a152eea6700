package com.talralin.android.mobile.ui.socialnetwork.netflix;

/**
 * A linked Netflix member: its id and the access token with its secret.
 */
public class User {

	private final String userId;
	private final String accessToken;
	private final String accessTokenSecret;

	public User(String userId, String accessToken, String accessTokenSecret) {
		this.userId = userId;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}
}
