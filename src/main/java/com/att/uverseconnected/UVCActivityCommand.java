/*
 * Command that sets the "command" parameter to "activity" and always reports false from
 * processResponse.
 */
package com.att.uverseconnected;

final class UVCActivityCommand extends UVCBaseCommand
{
	public UVCActivityCommand()
	{
		parameters.put("command", "activity");
	}
	
	@Override
	public final boolean processResponse(String Result)
	{
		return false;
	}
}
