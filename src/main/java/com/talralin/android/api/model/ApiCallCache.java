/*
 * Cache entry keyed by an API call string that records how many minutes a result stays valid after
 * CachedTime, with 30 minutes as the default.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable
public class ApiCallCache extends CachedObject{
	@DatabaseField
	public int MinutesCached;
	@DatabaseField(id = true)
	public String ApiCall;
	
	/**
	 * No-argument constructor used when the ORM rebuilds a row.
	 */
	public ApiCallCache(){
	
	}
	
	public ApiCallCache(String apiCall){
		ApiCall = apiCall;
		MinutesCached = 30;
	}
	
	public ApiCallCache(String apiCall, int minutesCached){
		ApiCall = apiCall;
		MinutesCached = minutesCached;
	}

    @Override
	public Date getCachedExpireTime() {
        Calendar cachedExpiredTime = Calendar.getInstance();
        cachedExpiredTime.setTime(new Date(this.CachedTime));
        // A zero duration, as in a row built by the no-arg constructor, is replaced by 30 and
        // written back; for example, CachedTime t with MinutesCached 0 expires at t plus 30
        // minutes.
        if (MinutesCached == 0)
        	MinutesCached = 30;
        	
        cachedExpiredTime.add(Calendar.MINUTE, MinutesCached);
        return cachedExpiredTime.getTime();
	}

}
