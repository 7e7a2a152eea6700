package com.talralin.android.utility;

/**
 * App-wide switches shared by the remote-control code.
 */
public class BtvUtils
{
	private static volatile boolean applicationReadyForPINInput = false;

	/**
	 * True once a screen can ask the user for a device's PIN.
	 */
	public static boolean isApplicationReadyForPINInput()
	{
		return applicationReadyForPINInput;
	}

	public static void setApplicationReadyForPINInput(boolean ready)
	{
		applicationReadyForPINInput = ready;
	}
}
