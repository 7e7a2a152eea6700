/*
 * Base for cached records: CachedTime is stamped in epoch milliseconds when the object is created,
 * and each subclass derives its expiry time from it.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public abstract class CachedObject {
	@DatabaseField
    public long CachedTime = new Date().getTime();
	
    public abstract Date getCachedExpireTime();
	
}
