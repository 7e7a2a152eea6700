/*
 * Plain holder for a URL and its display text.
 */
package com.talralin.android.api.model;

public class Link {
	public String Url;
	public String Text;
}
