/*
 * Checked exception with no message, cause or extra state.
 */
package com.talralin.remote.anymote;

public class AnymotePairingException extends Exception
{

	private static final long serialVersionUID = -1965246080286169224L;

	public AnymotePairingException()
	{
	}

}
