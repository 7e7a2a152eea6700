/*
 * Parses one Links element of a TiVo item into its Content, CustomIcon and TiVoVideoDetails parts,
 * each read by its own class. The parser must be on the opening tag when readXml is called,
 * because that tag's name is what ends the loop.
 */
package com.talralin.mobile.remote.tivo;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TiVoLinks 
{
	public static String TAG = TiVoLinks.class.getSimpleName();
	
	TiVoContentBase content;
	TiVoCustomIcon icon;
	TiVoVideoDetails details;
	
	public Boolean readXml(XmlPullParser parser)
	{
		Boolean result = false;
		Log.v(TAG, "readXml");
		if (null == parser)
		{
			return false;
		}
		// Remembers the opening tag's name; the loop stops at the first end tag with the same
		// name.
		String startTag = parser.getName();
		try {
			int eventType = parser.getEventType();
			Boolean done = false;
			
			while (!done) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					Log.v(TAG, "Start " + parser.getName());
					String tagName = parser.getName();
					if (tagName.equals("Content")) {
						content = new TiVoContentBase();
						if (content == null) {
							return false;
						}
						content.readXml(parser);
					} else {
						if (tagName.equals("CustomIcon")) {
							icon = new TiVoCustomIcon();

							if (icon == null) {
								return false;
							}
							icon.readXml(parser);
						} else {

							if  (tagName.equals("TiVoVideoDetails")) {
								details = new TiVoVideoDetails();
								if (details == null) {
									return false;
								}
								details.readXml(parser);
							} else {
								// The opening Links tag is seen first, because the loop starts on
								// it, and is not reported as unknown.
								if (!tagName.equals("Links")) {
									Log.v(TAG, "Found unknown tag " + tagName);
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String tagNamex = parser.getName();
					if (tagNamex.equals(startTag)) {
						done = true;
						Log.v(TAG, "done Processing Item");
					}
					break;
				default:
					break;
				}
				if (!done) {
					eventType = parser.next();
				}
				
			}
			// Returns true only when the closing tag was reached without a parser or I/O
			// exception.
			result = true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;		
	}
	
	/**
	 * Fetch the associated Ids of programs contained within these links.
	 * @return ArrayList<String> Always returns an empty array
	 */
	public ArrayList<String> programIds()
	{
		// Returns a new empty list on every call, so folder items that aggregate these ids get
		// nothing from their links.
		ArrayList<String> result = new ArrayList<String>();
		return result;
	}
}
