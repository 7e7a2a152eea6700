/*
 * Persisted lineup settings: PreferHd is stored, while the StationCategories array is not a
 * database field and lives only in memory. Expiry is the current time.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.model.persistance.Persistable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class LineUp extends Persistable{
	@DatabaseField
	public boolean PreferHd;
    public StationCategoriesIdFlag[] StationCategories;
    
	@Override
	public Date getCachedExpireTime() {
		
		return new Date();
	}
	
	
}
