/*
 * Stores a provider type as its id and a type name string.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ProviderType
{
	@DatabaseField(id = true)
	public int Id;
	@DatabaseField
	public String Type;
}
