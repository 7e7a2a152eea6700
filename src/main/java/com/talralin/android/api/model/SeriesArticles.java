/*
 * Pairs a series id with its articles array; it has no behavior.
 */
package com.talralin.android.api.model;

public class SeriesArticles {
	public Long SeriesId;
	public Article[] Articles;
}
