package com.talralin.remote.model;

/**
 * A recording as a device reports it: its id on the device, the TMS program id, the duration in
 * minutes and the recording date in epoch milliseconds.
 */
public class Recording
{
	private final String id;
	private final String tmsId;
	private final int duration;
	private final long recordingDate;

	public Recording(String id, String tmsId, int duration, long recordingDate)
	{
		this.id = id;
		this.tmsId = tmsId;
		this.duration = duration;
		this.recordingDate = recordingDate;
	}

	public String getId()
	{
		return id;
	}

	public String getTmsId()
	{
		return tmsId;
	}

	public int getDuration()
	{
		return duration;
	}

	public long getRecordingDate()
	{
		return recordingDate;
	}
}
