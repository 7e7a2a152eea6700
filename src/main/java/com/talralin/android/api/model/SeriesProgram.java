/*
 * Holds a persisted link between one series and one program, keyed by "seriesId:programId" and
 * stamped with the current user and lineup when it is built. A cached entry expires 30 minutes
 * after its CachedTime.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.persistance.Persistable;
import com.j256.ormlite.field.DatabaseField;

import java.util.Calendar;
import java.util.Date;

public class SeriesProgram extends Persistable {
	@DatabaseField(id = true)
	public String compositeKey;

	@DatabaseField(index = true)
	public Long SeriesId;

	@DatabaseField
	public Long ProgramId;

	@DatabaseField
	public int UserId;

	@DatabaseField
	public int LineupId;

	/** The count the series' programs were fetched with; the cache covers requests up to it. */
	@DatabaseField
	public int Count;

	/**
	 * Reads the user and lineup from the client singleton, so a client with a user must exist
	 * before any instance is built.
	 */
	public SeriesProgram() {
		UserId = TalraLinClient.getInstance().getUser().Id;
		LineupId = TalraLinClient.getInstance().getLineupId();
	}
	
	@Override
	public void prepareToPersist() {
		// For example, series 12 and program 34 give the key "12:34". It must run after both ids
		// are set, which the two-argument constructor does.
		this.compositeKey = String.format("%d:%d", this.SeriesId, this.ProgramId);
	}
	
	public SeriesProgram(Long seriesId, Long programId) {
		this();
		SeriesId = seriesId;
		ProgramId = programId;
		prepareToPersist();
	}
	
	@Override
	public Date getCachedExpireTime() {
		Calendar cachedExpiredTime = Calendar.getInstance();
		
		cachedExpiredTime.setTime(new Date(this.CachedTime));
		cachedExpiredTime.add(Calendar.MINUTE, 30);
		
		return cachedExpiredTime.getTime();
	}
}
