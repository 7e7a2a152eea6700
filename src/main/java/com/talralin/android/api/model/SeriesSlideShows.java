/*
 * Pairs a series id with its slideshows array; it has no behavior.
 */
package com.talralin.android.api.model;

public class SeriesSlideShows {
	public Long SeriesId;
	public Slideshow[] Slideshows;
}
