/*
 * Pairs a series id with its seasons; bind calls bind on each season and does nothing when the
 * list is null.
 */
package com.talralin.android.api.model;

import java.util.List;

public class SeriesSeasons {
	public long SeriesId;
	public List<Season> Seasons;
	
	public void bind() throws Exception {
		if (this.Seasons != null) {
			for (Season season : this.Seasons) {
				season.bind();
			}
		}
	}
}
