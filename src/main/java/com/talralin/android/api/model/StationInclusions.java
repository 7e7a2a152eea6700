/*
 * Lists station inclusion kinds, each carrying a numeric code from 1 to 4 that getValue returns as
 * a long.
 */
package com.talralin.android.api.model;

public enum StationInclusions {
	AppWhitelist(0x00000001),
	UserWhitelist(0x00000002),
	AppBlacklist(0x00000003),
	UserBlacklist(0x00000004);
	
	private long value;
	
	StationInclusions(int id) {
		this.value = id;
	}
	
	public long getValue() {
		return value;
	}
}
