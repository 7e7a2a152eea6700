/*
 * Plain data holder for a recording's program id, duration, data and epoch-millisecond times.
 */
package com.talralin.android.api.model;

public class Recording {
	public String TMSProgramId;
	public long ExpirationMSSince1970;
	public int DurationMin;
	public long RecordedMSSince1970;
	public String Data;
}
