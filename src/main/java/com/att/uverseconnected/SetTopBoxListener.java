/*
 * Callback interface for command responses, set-top box errors and state changes.
 */
package com.att.uverseconnected;

public interface SetTopBoxListener
{
	public void onCommandResponse (UVCBaseCommand command);
	public void onSetTopBoxError (UVCException exception);
	public void onSTBStateChanged (SetTopBox.STBState state);
}
