/*
 * Video details parsed from XML; readXml logs the call and leaves all parsing to TiVoContentBase.
 */
package com.talralin.mobile.remote.tivo;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class TiVoVideoDetails extends TiVoContentBase {
    public static String TAG = "TiVoVideoDetails";

    public Boolean readXml(XmlPullParser parser) {
        Log.v(TAG, "readXml");

        return super.readXml(parser);
    }
}
