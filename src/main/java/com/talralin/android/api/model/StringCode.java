/*
 * Holds a persisted id with its value, token and description, and has no behavior.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class StringCode {
	@DatabaseField(id = true)
	public long Id;

	@DatabaseField
	public String Value;
	
	@DatabaseField
	public String Token;
	
	@DatabaseField
	public String Description;
}
