/*
 * Holds one parsed entry from a TiVo container listing: its Details and any Links, read from an
 * XmlPullParser positioned inside an Item element. After parsing, the content type decides whether
 * the entry is a folder, which changes how programIds answers, and toRecording maps the details
 * onto a Recording.
 */
package com.talralin.mobile.remote.tivo;

import android.util.Log;

import com.talralin.android.api.model.Recording;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TiVoItem {
	public static String LOG_TAG = TiVoItem.class.getSimpleName();
	
	public TiVoDetails details = null;
	public ArrayList<TiVoLinks> links = null;
	
	public Boolean isFolder = false;
	
	public Boolean isVideo()
	{
		Boolean result = false;
		if (details != null)
		{
			String contentType = details.contentType;
			// True only for the exact content type "video/x-tivo-raw-tts".
			result = ((contentType != null) && (contentType.equals("video/x-tivo-raw-tts")));
		}
		return result;
	}
	
	public Boolean isTiVoSuggestion()
	{
		Boolean result = false;
		if (links != null)
		{
			// True as soon as any link carries the suggestion-recording icon URL.
			for (TiVoLinks link : links)
			{
				TiVoCustomIcon icon = link.icon;
				if (icon != null)
				{
					String urlString = icon.url;
					if ((urlString != null) &&
							urlString.equals("urn:tivo:image:suggestion-recording"))
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public Boolean readXml(XmlPullParser parser) {
		Boolean result = false;
		Log.v(LOG_TAG, "readXml");
		if (null == parser)
		{
			return false;
		}
		try {
			int eventType = parser.getEventType();
			Boolean done = false;
			
			// Reads events until the closing Item tag; Details and Links children are handed to
			// their own readers.
			while (!done) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					Log.v(LOG_TAG, "Start " + parser.getName());
					String startTag = parser.getName();
					if (startTag.equals("Details")) {
						details = new TiVoDetails();
						details.readXml(parser);
					} else {
						if (startTag.equals("Links")) {
							TiVoLinks link = new TiVoLinks();
							if (links == null) {
								links = new ArrayList<TiVoLinks>();
							}
							if (link != null) {
								link.readXml(parser);
								links.add(link);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String endTagname = parser.getName();
					if (endTagname.equals("Item")) {
						done = true;
						Log.v(LOG_TAG, "done Processing Item");
					}
					break;
				default:
					break;
				}
				if (!done) {
					eventType = parser.next();
				}
				
			}
			// Set only when the loop reached the Item end tag without a parser or I/O exception.
			result = true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Runs even after an exception, so a partly read item can still be marked as a folder.
		if (details != null)
			isFolder = "x-tivo-container/folder".equals(details.contentType);
		
		return result;		
	}
	
	/**
	 * Fetch the associated Ids of programs contained within this container. 
	 * If this container represents a program, then the result is this program's id
	 * If this container does not represent a program, then the result is the aggregate
	 * of all the program ids of all the items contained in this container.
	 * @return ArrayList<String> containing the Ids of all the programs contained within this container
	 */
	public ArrayList<String> programIds()
	{
		ArrayList<String> result = new ArrayList<String>();
		
		if (true == isFolder)
		{
			if (links != null)
			for (TiVoLinks link : links)
			{
				ArrayList<String> temp = link.programIds();
				result.addAll(temp);
			}
		}
		else
		{
			// A non-folder item needs details to have been read, or this line fails.
			String programId = details.programId;
			result.add(programId);
		}
		return result;
	}

	public Recording toRecording()
	{
		Recording recording = new Recording();
		recording.DurationMin =  (int) details.duration;
		recording.TMSProgramId = details.programId;
		// captureDate is taken as seconds and turned into milliseconds, e.g. 1,000 becomes
		// 1,000,000.
		recording.RecordedMSSince1970 = details.captureDate * 1000L;
		// Drops the first two characters when the id is longer than two, e.g. "EP0123" gives
		// "0123"; shorter ids are kept whole.
		recording.Data = (2 < details.programId.length()) ? details.programId.substring(2) : details.programId;
		return recording;
	}
}
