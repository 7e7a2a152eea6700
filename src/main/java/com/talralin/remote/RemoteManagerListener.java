/*
 * Text, command and pointer input that a UI sends through a remote manager.
 */
package com.talralin.remote;

import android.graphics.Point;

public interface RemoteManagerListener {
	boolean sendString(String string);

	boolean safeSendCommand(String pinCode);
	void moveMouse(Point location);
}
