/*
 * Persisted boolean flag keyed by Id, whose expiry time is the moment of the call and never later.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.model.persistance.Persistable;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class IdFlag extends Persistable{
	@DatabaseField(id = true)
	public Long Id;
	@DatabaseField
	public boolean Flag;
	
	@Override
	public Date getCachedExpireTime() {
		return new Date();
	}
}
