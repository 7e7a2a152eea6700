/*
 * Season and episode numbers of a program, with -1 meaning unknown.
 */
package com.talralin.android.api.model;

public class EpisodeInfo {
	public int SeasonNum;
	public int EpisodeNum;
	
	public EpisodeInfo(){
		SeasonNum = -1;
		EpisodeNum = -1;
	}
}
