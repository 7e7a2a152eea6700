// Stand-in for the old Facebook Android SDK (no registry serves it): called members only.
package com.facebook.android;

/** An error reported by the Facebook service. */
public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
