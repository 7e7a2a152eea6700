/*
 * Extracts the receiver ID and software version from a SOAP response string into a
 * SystemInformation object. It scans every start tag with a namespace-aware pull parser, so
 * prefixed tags match by their local name. Unmatched tags are ignored, and if a tag repeats, its
 * last value wins.
 */
package com.talralin.remote.dish.webevents;

import com.talralin.remote.dish.model.SystemInformation;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class SoapMessageParser {
	/**
	 * The private constructor blocks instantiation; the class is used only through its static
	 * method.
	 */
	private SoapMessageParser() {
	}
	
	static SystemInformation parseSystemInformation(String soapResponseXml)
	        throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(soapResponseXml));
		int event;
		SystemInformation info = new SystemInformation();
		String data;
		while ((event = xpp.next()) != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				final String node = xpp.getName();
				if ("Receiver_ID".equals(node)) {
					data = xpp.nextText();
					info.setReceiverId(data);
				} else if ("Software_Version".equals(node)) {
					data = xpp.nextText();
					info.setSoftwareVersion(data);
				}
			}
		}
		return info;
	}

}
