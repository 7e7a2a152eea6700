// Stand-in for the old Facebook Android SDK (no registry serves it): called members only.
package com.facebook.android;

/** An error of the sign-in dialog. */
public class DialogError extends Throwable
{
	public DialogError(String message)
	{
		super(message);
	}
}
