package com.talralin.mobile.remote.tivo;

/**
 * The CustomIcon link of a Now Playing item; its url names the kind of item, such as
 * "urn:tivo:image:suggestion-recording".
 */
public class TiVoCustomIcon extends TiVoContentBase
{
	public String url;

	@Override
	protected void readValue(String tag, String text)
	{
		if (tag.equals("Url"))
		{
			url = text;
		}
	}
}
