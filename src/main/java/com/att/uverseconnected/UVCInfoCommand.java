/*
 * Builds the "info" command and turns its XML reply into UverseProgram entries, using one pull
 * parser made in the constructor and reused for every reply. processResponse scans for the
 * "response" element and hands each "programs" child to processPrograms. That method reads events
 * until the "programs" end tag and calls processProgram for each "program" start tag.
 * processProgram reads the parser's current attributes and appends one entry to Programs.
 */
package com.att.uverseconnected;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The Class UVCInfoCommand.
 */
final class UVCInfoCommand extends UVCBaseCommand {

	/** The Constant TAG. */
	private final static String TAG = "UVCInfoCommand";

	/**
	 * Filled by processProgram; nothing here clears it, so each processed reply appends to what is
	 * already there.
	 */
	protected ArrayList<UverseProgram> Programs = new ArrayList<UverseProgram>();

	private XmlPullParserFactory factory;

	private XmlPullParser parser;

	/**
	 * Instantiates a new uVC info command.
	 */
	protected UVCInfoCommand() {
		parameters.put("command", "info");
		ignoreResult = true;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		}
		catch (XmlPullParserException xppE) {
			Log.d(TAG, "Unable to generate InfoCommand", xppE);
		}
	}

	/**
	 * Process program.
	 */
	private void processProgram() {
		String channel = null;
		String assetType = null;
		String description = null;
		String dur = null;
		String time = null;
		String title = null;
		String tune = null;
		String episode = null;
		Date eventTime = null;

		// Attribute names match case-insensitively and unknown names are skipped; if a name
		// repeats, the last value wins.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attName = parser.getAttributeName(i);
			if (attName.equalsIgnoreCase("assetType")) {
				assetType = parser.getAttributeValue(i);
			}
			else if (attName.equalsIgnoreCase("ch")) {
				channel = parser.getAttributeValue(i);
			}
			else if (attName.equalsIgnoreCase("desc")) {
				description = parser.getAttributeValue(i);
			}
			else if (attName.equalsIgnoreCase("dur")) {
				dur = parser.getAttributeValue(i);
			}
			else if (attName.equalsIgnoreCase("ref")) {
				// the ref attribute is read but not used
				parser.getAttributeValue(i);
			}
			else if (attName.equalsIgnoreCase("time")) {
				time = parser.getAttributeValue(i);
			}
			else if (attName.equalsIgnoreCase("title")) {
				title = parser.getAttributeValue(i);
			}
			else if (attName.equalsIgnoreCase("tune")) {
				tune = parser.getAttributeValue(i);
			}
			else if (attName.equalsIgnoreCase("episode")) {
				episode = parser.getAttributeValue(i);
			}
		}

		// Type stays null for a missing or unrecognised assetType, and the UverseProgram
		// constructor then falls back to LiveTV.
		UverseProgram.uverseProgramType type = null;

		if ("live".equalsIgnoreCase(assetType)) {
			type = UverseProgram.uverseProgramType.LiveTV;
		}
		else if ("DVR".equalsIgnoreCase(assetType)) {
			type = UverseProgram.uverseProgramType.DVR;
		}
		else if ("none".equalsIgnoreCase(assetType)) {
			// An assetType of "none" drops the element, so no program is added.
			return;
		}

		if (time != null) {
			// Parses a date-time with a literal 'T' and no zone, read as GMT; on failure eventTime
			// stays null and UverseProgram uses the current time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'H':'mm':'ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				eventTime = sdf.parse(time);
			}
			catch (ParseException e) {
				Log.d(TAG, "Unable to parse date: " + time, e);
			}
		}

		int channelNumber;
		// A missing ch attribute gives channel 0; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException, which neither catch in processResponse handles.
		if (channel == null) {
			channelNumber = 0;
		}
		else {
			channelNumber = Integer.parseInt(channel);
		}

		UverseProgram uverseProgram = new UverseProgram(type, channelNumber, dur, eventTime, title, description, tune, episode);

		Programs.add(uverseProgram);

	}

	/**
	 * Process programs.
	 * 
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void processPrograms() throws XmlPullParserException, IOException {
		String ThisTagName = null;
		boolean parserDone = false;
		// The caller is positioned on the "programs" start tag, so reading begins with the event
		// after it.
		int ThisEventType = parser.next();
		String endTag = "programs";

		while (!parserDone) {
			switch (ThisEventType) {
				case XmlPullParser.START_TAG:
					ThisTagName = parser.getName();
					if (ThisTagName.equalsIgnoreCase("program")) {
						processProgram();
					}
					break;

				case XmlPullParser.END_TAG:
					// compares the name of this end tag, so only the programs end tag stops the loop
					parserDone = parser.getName().equalsIgnoreCase(endTag);
					break;
			}

			// Once done, the parser is not advanced, leaving it on the "programs" end tag; the
			// caller's next() then moves past it.
			if (!parserDone) {
				ThisEventType = parser.next();
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.att.uverseconnected.UVCBaseCommand#processResponse(java.lang.String)
	 */
	@Override
	protected final boolean processResponse(String Result) {
		// Only a null Result yields false; a parse error is logged and still returns true.
		boolean consumed = true;

		if (Result == null) {
			Log.d(TAG, "Unable to generate InfoCommand: Result is null");
			consumed = false;
		}
		else
			try {
				int ThisEventType = 0;
				boolean parserDone = false;

				String endTag = "response";

				// setInput restarts the shared parser on the new text, so each call parses from
				// the document start.
				parser.setInput(new StringReader(Result));
				ThisEventType = parser.getEventType();

				while (ThisEventType != XmlPullParser.END_DOCUMENT) {
					switch (ThisEventType) {
						case XmlPullParser.START_TAG:
							String ThisTagName = parser.getName();
							// "response" is matched case-sensitively, while "programs" and
							// "program" are matched ignoring case.
							if (ThisTagName.equals(endTag)) {
								int ThisInsideEventType = parser.next();
								while (ThisInsideEventType != XmlPullParser.END_DOCUMENT && !parserDone) {
									switch (ThisInsideEventType) {
										case XmlPullParser.START_TAG:
											String TempTagName = parser.getName();
											if (TempTagName.equalsIgnoreCase("programs")) {
												processPrograms();
											}
											break;

										case XmlPullParser.END_TAG:
											String StartTagName = parser.getName();
											// The inner loop ends at the response end tag; the
											// outer loop then reads on to END_DOCUMENT.
											parserDone = StartTagName.equals(endTag);
											break;
									}
									ThisInsideEventType = parser.next();
								}
							}
							break;
					}
					ThisEventType = parser.next();

				}
			}
		catch (XmlPullParserException xppE) {
			// Programs added before the error stay in Programs.
			Log.d(TAG, "Unable to generate InfoCommand", xppE);
		}
		catch (IOException ioE) {
			Log.d(TAG, "Unable to generate InfoCommand", ioE);
		}

		return consumed;
	}

}
