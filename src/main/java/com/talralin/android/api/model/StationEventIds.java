/*
 * Pairs a station id with event ids and an optional Station object; it has no behavior.
 */
package com.talralin.android.api.model;

import java.util.ArrayList;

public class StationEventIds {
	public int StationId;
	public ArrayList<Integer> EventIds;

	public Station Station;
}
