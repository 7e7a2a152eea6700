/*
 * Stores one row for each series and season pair. Series.populateAndPersist queries these rows
 * through the indexed SeriesId to build each series' SeasonNums, and a cached row expires 24 hours
 * after its CachedTime.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.model.persistance.Persistable;
import com.j256.ormlite.field.DatabaseField;

import java.util.Calendar;
import java.util.Date;

// map series ids to season numbers
public class SeriesSeason extends Persistable {
	@DatabaseField(id = true)
	public String compositeKey;

	@DatabaseField(index = true)
	public long SeriesId;
	
	@DatabaseField
	public int SeasonNumber;
	
	/**
	 * Leaves compositeKey unset until prepareToPersist runs.
	 */
	public SeriesSeason() {
		
	}
	
	public SeriesSeason(long seriesId, int number) {
		SeriesId = seriesId;
		SeasonNumber = number;
		prepareToPersist();
	}
	
	@Override
	public void prepareToPersist() {
		// For example, series 7 and season 3 give the key "7:3", so a repeated pair maps to the
		// same row id.
		compositeKey = String.format("%d:%d", SeriesId, SeasonNumber);
	}
	
	@Override
	public Date getCachedExpireTime() {
		Calendar cachedExpiredTime = Calendar.getInstance();
		
		cachedExpiredTime.setTime(new Date(this.CachedTime));
		cachedExpiredTime.add(Calendar.HOUR, 24);
		
		return cachedExpiredTime.getTime();
	}
}
