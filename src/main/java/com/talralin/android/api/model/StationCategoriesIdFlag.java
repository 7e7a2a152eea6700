package com.talralin.android.api.model;

import com.talralin.android.api.model.persistance.Persistable;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class StationCategoriesIdFlag extends Persistable {
	@DatabaseField(id = true)
	public Long Id;
	
	@DatabaseField
	public boolean Flag;
	
	@Override
	public Date getCachedExpireTime() {
		// Returns the current time.
		return new Date();
	}

}
