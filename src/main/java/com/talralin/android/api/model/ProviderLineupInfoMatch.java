/*
 * Carries the id and the description of a single best match.
 */
package com.talralin.android.api.model;

public class ProviderLineupInfoMatch
{
	public Integer BestMatchId;
	public String BestMatchDescription;

}
