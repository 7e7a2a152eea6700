/*
 * Plain string key and value pair with no behavior.
 */
package com.talralin.android.api.model;

public class KeyValuePair {
	public String Key;
	public String Value;
}
