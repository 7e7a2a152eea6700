package com.talralin.mobile.remote.tivo;

/**
 * The Details element of a Now Playing item.
 */
public class TiVoDetails extends TiVoContentBase
{
	public String contentType;
	public String programId;
	/** Minutes (the listing gives milliseconds). */
	public long duration;
	/** Seconds since 1970 (the listing gives them in hex, e.g. 0x4F3C2A10). */
	public long captureDate;

	@Override
	protected void readValue(String tag, String text)
	{
		try
		{
			if (tag.equals("ContentType"))
			{
				contentType = text;
			}
			else if (tag.equals("ProgramId"))
			{
				programId = text;
			}
			else if (tag.equals("Duration"))
			{
				duration = Long.parseLong(text) / 60000L;
			}
			else if (tag.equals("CaptureDate"))
			{
				captureDate = Long.decode(text);
			}
		}
		catch (NumberFormatException e)
		{
			// a malformed number leaves the value at 0
		}
	}
}
