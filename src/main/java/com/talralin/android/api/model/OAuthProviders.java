/*
 * Enumerates the supported OAuth providers, each carrying a numeric id and a consumer key string
 * read through its getters.
 */
package com.talralin.android.api.model;

public enum OAuthProviders {
	Netflix (500000001, "YOUR_NETFLIX_CONSUMER_KEY");
	private int id;
	private String consumerKey;
	
	OAuthProviders(int id, String consumerKey){
		this.id = id;
		this.consumerKey = consumerKey;
	}
	
	public int getId(){
		return id;
	}
	
	public String getconsumerKey(){
		return consumerKey;
	}
}
