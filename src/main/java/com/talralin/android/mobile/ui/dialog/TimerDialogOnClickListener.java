package com.talralin.android.mobile.ui.dialog;

/**
 * Called once when any timer button is pressed, before the dialog is dismissed.
 */
public interface TimerDialogOnClickListener {
	//should send back epoch time in milliseconds
	public void TimeHelperOnClick(long scheduledTime);
}
