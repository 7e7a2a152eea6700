/*
 * Content reader for Links that logs and then parses exactly as TiVoContentBase does.
 */
package com.talralin.mobile.remote.tivo;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class TiVoLinksContent extends TiVoContentBase 
{
	public static String TAG = TiVoLinksContent.class.getSimpleName();
	
	@Override
	public Boolean readXml(XmlPullParser parser)
	{
		Log.v(TAG, "readXml");
		return super.readXml(parser);
	}
}
