/*
 * Persistable record identified by Id and TypeId, with an optional quick-list position and start
 * and stop times, stamped at creation with the client's lineup and user ids. Its cache entry
 * expires 30 minutes after CachedTime.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.persistance.Persistable;
import com.j256.ormlite.field.DatabaseField;

import java.util.Calendar;
import java.util.Date;

public class GenericUnityObject extends Persistable{
	
	@DatabaseField(index = true)
	public Long QuickListId;
	@DatabaseField(index = true)
	public int QuickListOrderId = -1;
	/**
	 * Both ids are read from the client each time an object is constructed, so the client must
	 * have a lineup and a user by then.
	 */
	@DatabaseField
	public int LineupId = TalraLinClient.getInstance().getLineupId();
	@DatabaseField
	public int UserId = TalraLinClient.getInstance().getUser().Id;
	@DatabaseField(index = true)
	public Long StartTime;
	@DatabaseField(index = true)
	public Long StopTime;
	@DatabaseField
	public int TypeId;
	@DatabaseField(id = true)
	public Long Id;
	
	/**
	 * Empty hook; the two-argument constructor calls it after setting Id and TypeId.
	 */
	@Override
	public void prepareToPersist(){
		
	}
	
	public GenericUnityObject(){
		
	}
	
	public GenericUnityObject(Long id, int typeId){
		this();
		this.Id = id;
		this.TypeId = typeId;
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
