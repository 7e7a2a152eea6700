package com.talralin.android.api;

/**
 * A request the backend refused; its status carries the server's message.
 */
public class ApiException extends Exception
{
	private final TalraLinClient.ResponseStatus mStatus;

	public ApiException(TalraLinClient.ResponseStatus status)
	{
		super(status.getMessage());
		mStatus = status;
	}

	public TalraLinClient.ResponseStatus getStatus()
	{
		return mStatus;
	}
}
