/*
 * Pairs a series id with program ids; getPrograms resolves those ids through Program.populate.
 */
package com.talralin.android.api.model;

import java.util.ArrayList;
import java.util.List;

public class SeriesPrograms {
	public Long SeriesUnityId;
	public List<Long> ProgramUnityIds;
	
	List<Program> getPrograms() throws Exception {
		return Program.populate(this.ProgramUnityIds);
	}
	
	public SeriesPrograms() {
		
	}
	
	/**
	 * Starts with an empty id list so program ids can be appended.
	 */
	public SeriesPrograms(Long seriesId) {
		this.SeriesUnityId = seriesId;
		this.ProgramUnityIds = new ArrayList<Long>();
	}
}
