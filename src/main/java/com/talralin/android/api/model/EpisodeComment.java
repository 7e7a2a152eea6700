/*
 * Plain data holder for one comment on an episode, with its author, reply targets, permission and
 * deletion flags, and timestamps.
 */
package com.talralin.android.api.model;

public class EpisodeComment {
	public int AttitudeId;
	public User Author;
	public Boolean CanDelete;
	public Boolean CanReport;
	public String Comment;
	public Long ContainerId;
	public Long CreationDate;
	public Boolean Deleted;
	public Long Id;
	public Link Link;
	public Long ReplyToCommentId;
	public Long ReplyToUserId;
	public long TimeElapsed;
	public Long UpdateDate;
}
