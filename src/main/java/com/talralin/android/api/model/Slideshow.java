/*
 * Holds a persisted slideshow tied to a series through the indexed SeriesId, keyed and ordered by
 * Id.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.PrimaryKey;
import com.j256.ormlite.field.DatabaseField;

public class Slideshow implements PrimaryKey<Slideshow> {
	@DatabaseField(id = true)
	public Long Id;
	
	@DatabaseField(index = true)
	public Long SeriesId;
	
	@DatabaseField
	public Long ImageId;
	
	@DatabaseField
	public String Author;
	
	@DatabaseField
	public Long CreationDate;
	
	@DatabaseField
	public String Title;
	
	@DatabaseField
	public String Description;
	
	@DatabaseField
	public boolean RankedSlideshow;
	
	@Override
	public Long getPrimaryKey() {
		return Id;
	}

	@Override
	public int compareTo(Slideshow another) {
		// Both Ids must be non-null.
		return this.Id.compareTo(another.Id);
	}

}
