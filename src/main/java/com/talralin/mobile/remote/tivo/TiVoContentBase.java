package com.talralin.mobile.remote.tivo;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One element of a Now Playing listing. readXml starts on the element's start tag and leaves the
 * parser on its end tag; each child's text goes to readValue, which subclasses override.
 */
public class TiVoContentBase
{
	public static String TAG = TiVoContentBase.class.getSimpleName();

	public Boolean readXml(XmlPullParser parser)
	{
		if (null == parser)
		{
			return false;
		}
		String startTag = parser.getName();
		String currentTag = null;
		try
		{
			int depth = parser.getDepth();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT
					&& !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth && parser.getName().equals(startTag)))
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					currentTag = parser.getName();
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					currentTag = null;
				}
				else if (eventType == XmlPullParser.TEXT && currentTag != null)
				{
					readValue(currentTag, parser.getText().trim());
				}
				eventType = parser.next();
			}
			return true;
		}
		catch (XmlPullParserException e)
		{
			Log.e(TAG, "readXml " + e);
		}
		catch (IOException e)
		{
			Log.e(TAG, "readXml " + e);
		}
		return false;
	}

	/**
	 * The text of a child element.
	 */
	protected void readValue(String tag, String text)
	{
	}
}
