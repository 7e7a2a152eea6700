/*
 * Stores one lineup, linked to its provider through ProviderId, together with a device type
 * string.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ProviderLineup
{
	@DatabaseField(id = true)
	public int Id;
	@DatabaseField
	public int ProviderId;
	@DatabaseField
	public String DeviceType;
}
