/*
 * One batch of episode comments, together with the cursor, delta, active-user count and pull
 * interval that come with it.
 */
package com.talralin.android.api.model;

import java.util.List;

public class EpisodeIntervalComment {
	public List<EpisodeComment> EpisodeComments;
	public String Cursor;
	public String Delta;
	public int CurrentActiveUsers;
	public int NumRemaining;
	public long PullInterval;
}
