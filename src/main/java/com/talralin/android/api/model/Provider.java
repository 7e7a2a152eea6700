/*
 * Stores a provider's description, location and type id.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Provider
{
	@DatabaseField(id=true)
	public int Id;
	@DatabaseField
	public String Description;
	@DatabaseField
	public String Location;
	@DatabaseField
	public int ProviderTypeId;
	
	/**
	 * Has no annotation, so ORMLite leaves it out of the table.
	 */
	public ProviderLineup lineup;
}
