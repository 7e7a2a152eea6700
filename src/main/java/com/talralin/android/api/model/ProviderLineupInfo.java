/*
 * Groups the lineups, providers and provider types returned for one postal code into a single
 * record.
 */
package com.talralin.android.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable
public class ProviderLineupInfo
{
	@DatabaseField
	public String PostalCode;
	@DatabaseField
	public List<ProviderLineup> Lineups;
	@DatabaseField
	public List<Provider> Providers;
	@DatabaseField
	public List<ProviderType> Types;
}
