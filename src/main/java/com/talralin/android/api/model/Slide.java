/*
 * Holds a persisted slide, linked to its slideshow through the indexed SlideshowId and ordered by
 * Id.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.PrimaryKey;
import com.j256.ormlite.field.DatabaseField;

public class Slide implements PrimaryKey<Slide> {
	@DatabaseField(id = true)
	public Long Id;

	@DatabaseField(index = true)
	public Long SlideshowId;
	
	@DatabaseField
	public String Title;
	
	@DatabaseField
	public String Description;
	
	@DatabaseField
	public String PhotoCredit;
	
	@DatabaseField
	public Long ImageId;
	
	@DatabaseField
	public Integer RelativeOrder;
	
	@Override
	public Long getPrimaryKey() {
		return Id;
	}

	@Override
	public int compareTo(Slide another) {
		// Orders by Id, not by RelativeOrder; both Ids must be non-null.
		return this.Id.compareTo(another.Id);
	}

}
