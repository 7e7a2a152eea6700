/*
 * SAX handler that only traces parsing: each element start and end is logged verbosely with its
 * namespace URI, local name and qualified name, while attributes and text are ignored.
 */
package com.talralin.mobile.remote.tivo;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {

    private static String LOG_TAG = "XmlHandler";

    @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
   {
       Log.v(LOG_TAG, "startElement " + uri + " " + localName + " " + qName);
   }

   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException
   {
       Log.v(LOG_TAG, "endElement " + uri + " " + localName + " " + qName);
   }

}
