package com.talralin.android.mobile.ui.socialnetwork.netflix;

/**
 * <p>
 * Holds the Netflix consumer key and consumer secret.
 */
public class ApiKeys {

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/**
	 * Both getters return compile-time constants, so every caller receives the same key pair.
	 */
	public static String getConsumerKey() {
		return CONSUMER_KEY;
	}

	public static String getConsumerSecret() {
		return CONSUMER_SECRET;
	}

}
