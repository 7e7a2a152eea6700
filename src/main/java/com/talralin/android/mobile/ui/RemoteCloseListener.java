/*
 * Declares one no-argument callback, onRemoteClose, for implementers.
 */
package com.talralin.android.mobile.ui;

public interface RemoteCloseListener {

	void onRemoteClose();

}
