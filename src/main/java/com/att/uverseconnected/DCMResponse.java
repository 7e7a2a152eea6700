/*
 * Turns one XML reply from the server into fields that callers read afterwards. The constructor
 * stores the raw text, builds a namespace-aware pull parser and fixes the expected root element
 * name; processResponse must then be called once to run the parse. processResponse finds that root
 * element and passes each known child to a private process method. Each of those methods shares
 * the single parser field, takes over at its element's start tag, consumes events up to that
 * element's end tag and leaves the cursor there for its caller to advance. Results build up in the
 * fields: the set-top box list, the access-control lists, error flags and service path check
 * details.
 */
package com.att.uverseconnected;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds both the parse state and the parsed result, so an instance serves one response string; the
 * lists only grow and nothing here resets the fields between parses.
 */
class DCMResponse {
	/**
	 * Set from a top-level MPFAppChannel element and also from disallowedDaisApp,
	 * disallowedDaisDevice and servicePathCheckUnavailable blocks, so whichever is parsed last
	 * wins. A non-numeric value makes Integer.valueOf throw NumberFormatException out of
	 * processResponse.
	 */
	protected int MPFAppChannel;
	/**
	 * Read as an int with no range check, unlike keepAlive; stays 0 if the element is absent.
	 */
	protected int minPollInterval;
	/**
	 * Only values 1 through 10000 get past processResponse; any other value aborts the parse with
	 * code 405.
	 */
	protected int keepAlive;
	protected String code;
	/**
	 * Compared against Success, ignoring case, to produce processResponse's return value; only a
	 * description element inside status sets it.
	 */
	protected String description;
	/**
	 * Always contains Response after construction, and is compared case-sensitively against start
	 * and end tag names.
	 */
	protected String expectedRootElement = null;
	protected String sessionID;
	/**
	 * Filled from both the top-level setTopBoxes block and the one inside
	 * servicePathCheckUnavailable; processSetTopBox skips boxes that lack a name, address, port or
	 * id.
	 */
	protected ArrayList<SetTopBox> SetTopBoxes = new ArrayList<SetTopBox>();
	protected String lastUsedSetTopBox_ID;
	protected String lastUsedTimeStamp;
	protected String DefaultAppAccessControls;
	/**
	 * Appended to in document order, duplicates included; nothing here clears it.
	 */
	ArrayList<String> BlackListedUrls = new ArrayList<String>();
	ArrayList<String> BlackListedOperations = new ArrayList<String>();
	ArrayList<String> WhiteListedOperations = new ArrayList<String>();
	protected String movedToUrl;
	/**
	 * Stays noError unless processStatusError sees one of its generic error elements; a later one
	 * overwrites an earlier one.
	 */
	protected GenericError genericError = GenericError.noError;
	/**
	 * These boxed flags start false, and this class only ever sets them to true.
	 */
	protected Boolean shouldShutdown = false;
	protected Boolean sessionExpired = false;
	protected Boolean nonceRequired = false;
	protected String pairingSet;
	protected String clientVersion;
	protected String MPFListenerURL;
	
	/**
	 * Raw reply text, checked for null or empty before any parsing.
	 */
	private String Response;
	protected XmlPullParserFactory factory;
	/**
	 * The single cursor shared by every process method; each method depends on the others leaving
	 * it on the end tag of the element they handled.
	 */
	protected XmlPullParser parser;
	private static final String TAG = "DCMResponse"; //$NON-NLS-1$

	/**
	 * Root element names for the known replies; each already contains Response, so the constructor
	 * uses them as given.
	 */
	protected static final String DCM_SNIFF_UPDATE_RESPONSE = "dcmSniffUpdateResponse"; //$NON-NLS-1$
	protected static final String DCM_HELLO_RESPONSE = "dcmHelloResponse"; //$NON-NLS-1$
	protected static final String DCM_KEEP_ALIVE_RESPONSE = "dcmKeepAliveResponse"; //$NON-NLS-1$
	protected static final String DCM_UPLOAD_LOG_RESPONSE = "dcmUploadLogResponse"; //$NON-NLS-1$
	protected static final String DCM_USE_STB_RESPONSE = "dcmUseStbResponse"; //$NON-NLS-1$

	/**
	 * Records which generic error element processStatusError saw, if any.
	 */
	protected enum GenericError {
		noError, internalError, invalidInput, invalidXML, noInput, invalidSessionId
	};

	/**
	 * Filled only from a servicePathCheckRequired block inside an error; each stays null if its
	 * child element is missing.
	 */
	protected String servicePathCheckId;
	protected String servicePathCheckClientVersion;
	protected String servicePathCheckIp;
	protected String servicePathCheckPort;
	protected String servicePathCheckPairingSet;
	protected String servicePathCheckNonce;
	protected String servicePathCheckUrl;

	/**
	 * Takes the reply text and the expected root element name; parsing does not start until
	 * processResponse runs. XmlPullParserFactory.newInstance throws XmlPullParserException when no
	 * parser implementation is available, and the constructor passes that exception on.
	 */
	DCMResponse( String pResponse, String pExpectedRootElement)
			throws XmlPullParserException {
		Response = pResponse;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		parser = factory.newPullParser();
		// Appends Response only when the name does not already contain it anywhere,
		// case-sensitively: dcmHello becomes dcmHelloResponse, while dcmHelloResponse is kept as
		// is. A null name throws NullPointerException here.
		if(pExpectedRootElement.contains("Response")) { //$NON-NLS-1$
			expectedRootElement = pExpectedRootElement;
		} else {
			expectedRootElement = pExpectedRootElement + "Response"; //$NON-NLS-1$
		}
	}

	/**
	 * Reads the default access setting and both operation lists from an appAccessControl block.
	 * Child lists are handed to processAppOperations, which returns on that child's end tag, so
	 * this loop's end test never fires for them.
	 */
	private void processAppAccessControl() throws XmlPullParserException,IOException {
		String EndTag = "appAccessControl"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "default" )) { //$NON-NLS-1$
					// nextText leaves the parser on the default end tag, so the following next
					// call moves past it.
					DefaultAppAccessControls = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "blackListedOperations" )) { //$NON-NLS-1$
					processAppOperations( "blackListedOperations" ); //$NON-NLS-1$
				} else if (TagName.equalsIgnoreCase( "whiteListedOperations" )) { //$NON-NLS-1$
					processAppOperations( "whiteListedOperations" ); //$NON-NLS-1$
				}
				break;
			case XmlPullParser.END_TAG:
				// The end tag is compared case-sensitively, even though child names are compared
				// ignoring case.
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}
	}

	/**
	 * Collects operation texts into the list chosen by pOperationType. Any name other than
	 * whiteListedOperations, ignoring case, goes to the black list. The same name is also the end
	 * tag that stops the loop, compared case-sensitively.
	 */
	private void processAppOperations(String pOperationType) throws XmlPullParserException, IOException {
		ArrayList<String> pList;
		if (pOperationType.equalsIgnoreCase( "whiteListedOperations" )) { //$NON-NLS-1$
			pList = WhiteListedOperations;
		} else {
			pList = BlackListedOperations;
		}
		String EndTag = pOperationType;
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "operation" )) { //$NON-NLS-1$
					// Each operation element adds one entry, so a repeated operation appears more
					// than once.
					pList.add( parser.nextText() );
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}
	}

	/**
	 * Consumes an authenticationRequired block so the error loop resumes after it; nothing from
	 * the block is stored.
	 */
	private void processAuthenticationRequired() throws XmlPullParserException, IOException {
		String EndTag = "authenticationRequired"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "IDK" )) { //$NON-NLS-1$
					// content is read and discarded
					parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}

	}

	/**
	 * Appends each url child of a blackListedUrls block to BlackListedUrls in document order.
	 */
	private void processBlackListedUrls() throws XmlPullParserException,	IOException {
		String EndTag = "blackListedUrls"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "url" )) { //$NON-NLS-1$
					BlackListedUrls.add( parser.nextText() );
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}

	}

	/**
	 * Sets shouldShutdown when a shutdown element closes inside command, and returns on the
	 * command end tag, which is compared ignoring case. It looks only at end tags, so an empty
	 * shutdown element and one with content both count; start tags and text are stepped over.
	 */
	private void processCommand() throws XmlPullParserException, IOException {
		String EndTag = "command"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (!done) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "shutdown" )) { //$NON-NLS-1$
					shouldShutdown = true;
				} else if (TagName.equalsIgnoreCase(EndTag)) {
					done = true;
				}
				break;
			}
			if (!done)
				eventType = parser.next();
		}

	}

	/**
	 * Reads the channel number carried by a disallowedDaisApp error into MPFAppChannel,
	 * overwriting any earlier value.
	 */
	private void processDisallowedDaisApp() throws XmlPullParserException, IOException {
		String EndTag = "disallowedDaisApp"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "MPFAppChannel" )) { //$NON-NLS-1$
					MPFAppChannel = Integer.valueOf( parser.nextText() );
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}

	}

	/**
	 * Handled the same way as processDisallowedDaisApp, but for a disallowedDaisDevice error; both
	 * write the one MPFAppChannel field.
	 */
	private void processDisallowedDaisDevice() throws XmlPullParserException, IOException {
		String EndTag = "disallowedDaisDevice"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "MPFAppChannel" )) { //$NON-NLS-1$
					MPFAppChannel = Integer.valueOf( parser.nextText() );
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}

	}

	/**
	 * Stores the id and timestamp of the last used box as raw strings; unlike lastModified in
	 * processSetTopBox, the timestamp is not parsed into a Date.
	 */
	private void processLastUsedSetTopBox() throws XmlPullParserException, IOException {
		String EndTag = "lastUsedSetTopBox"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "id" )) { //$NON-NLS-1$
					lastUsedSetTopBox_ID = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "timestamp" )) { //$NON-NLS-1$
					lastUsedTimeStamp = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}
	}

	/**
	 * Copies the url inside a movedTo error into movedToUrl; if there are several url children,
	 * the last one is kept.
	 */
	private void processMovedToURL() throws XmlPullParserException, IOException {
		String EndTag = "movedTo"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "url" )) { //$NON-NLS-1$
					movedToUrl = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}
	}

	/**
	 * Runs the whole parse and returns true only when the status description equals Success,
	 * ignoring case. A reply without a description, or with any other text, returns false even if
	 * other fields were filled. Call it after construction and only once, because results
	 * accumulate in the fields.
	 */
	protected Boolean processResponse() throws XmlPullParserException, IOException, UVCException {
		// An absent or empty reply fails with code 100 before the parser is given any input.
		if (Response == null || Response.length() < 1) {
			Log.w( TAG, "Unable to contact server" ); //$NON-NLS-1$
			throw new UVCException("null or empty response from server", 100); //$NON-NLS-1$
		}
		parser.setInput( new StringReader( Response ) );
		// Freshly set input starts at START_DOCUMENT, so the outer loop begins by stepping to the
		// first element.
		int eventType = parser.getEventType();
		boolean done = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = null;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				// Every start tag in the document is tested, so the expected root is found even
				// when it is wrapped in other elements. If it never occurs, no field is set and
				// the result is false.
				if (name.equals(expectedRootElement)) {
					eventType = parser.next();
					while (eventType != XmlPullParser.END_DOCUMENT && !done) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							String TagName = parser.getName();
							// Each branch hands off to a helper or to nextText, and both leave the
							// parser on the child's end tag. Unknown children fall through, and
							// their own children are then seen by this same loop.
							if (TagName.equalsIgnoreCase( "status" )) { //$NON-NLS-1$
								processStatus();
							} else if (TagName.equalsIgnoreCase( "session" )) { //$NON-NLS-1$
								processSessionId();
							} else if (TagName.equalsIgnoreCase( "keepAlive" )) { //$NON-NLS-1$
								keepAlive = Integer.valueOf( parser.nextText() );
								// Worked case: a keepAlive of 30 is kept, while 0 or 10001 throws
								// with code 405. The parse stops at that point and fields read
								// earlier stay filled.
								if (keepAlive < 1 || keepAlive > 10000) {
									throw new UVCException( "Invalid keepAlive: " + keepAlive, 405 ); //$NON-NLS-1$
								}
							} else if (TagName.equalsIgnoreCase( "error" )) { //$NON-NLS-1$
								processStatusError();
							} else if (TagName.equalsIgnoreCase( "minimumPollInterval" )) { //$NON-NLS-1$
								minPollInterval = Integer.valueOf( parser.nextText() );
							} else if (TagName.equalsIgnoreCase( "lastUsedSetTopBox" )) { //$NON-NLS-1$
								processLastUsedSetTopBox();
							} else if (TagName.equalsIgnoreCase( "setTopBoxes" )) { //$NON-NLS-1$
								processSetTopBoxes();
							} else if (TagName.equalsIgnoreCase( "MPFAppChannel" )) { //$NON-NLS-1$
								MPFAppChannel = Integer.valueOf( parser.nextText() );
							} else if (TagName.equalsIgnoreCase( "MPFListenerURL" )) { //$NON-NLS-1$
								MPFListenerURL = parser.nextText();
							} else if (TagName.equalsIgnoreCase( "urlAccessControl" )) { //$NON-NLS-1$
								processUrlAccessControl();
							} else if (TagName.equalsIgnoreCase( "appAccessControl" )) { //$NON-NLS-1$
								processAppAccessControl();
							} else if (TagName.equalsIgnoreCase( "pairingSet" )) { //$NON-NLS-1$
								pairingSet = parser.nextText();
							} else if (TagName.equalsIgnoreCase( "clientVersion" )) { //$NON-NLS-1$
								clientVersion = parser.nextText();
							} else if (TagName.equalsIgnoreCase( "command" )) { //$NON-NLS-1$
								processCommand();
							}
							break;
						case XmlPullParser.END_TAG:
							// Only the root's own end tag, compared case-sensitively, ends the
							// inner loop.
							done = parser.getName().equals(expectedRootElement);
							break;
						}
						// Advances even after done is set, which moves past the root end tag; the
						// outer loop then advances once more.
						eventType = parser.next();
					}
				}
				break;
			}
			eventType = parser.next();
		}
		// A null description, meaning no status description was read, gives false.
		if (description != null && description.equalsIgnoreCase( "Success" )) { //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies each known child of servicePathCheckRequired into its servicePathCheck field as text.
	 * The ip and port are kept as strings without checks, and a repeated child overwrites the
	 * earlier value.
	 */
	private void processServicePathCheckRequired() throws XmlPullParserException, IOException {
		String EndTag = "servicePathCheckRequired"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "stbid" )) { //$NON-NLS-1$
					servicePathCheckId = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "ip" )) { //$NON-NLS-1$
					servicePathCheckIp = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "port" )) { //$NON-NLS-1$
					servicePathCheckPort = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "pairingSet" )) { //$NON-NLS-1$
					servicePathCheckPairingSet = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "clientVersion" )) { //$NON-NLS-1$
					servicePathCheckClientVersion = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "nonce" )) { //$NON-NLS-1$
					servicePathCheckNonce = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "url" )) { //$NON-NLS-1$
					servicePathCheckUrl = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}
	}

	/**
	 * Handles servicePathCheckUnavailable, which can carry a channel number and its own list of
	 * boxes; those boxes join the same SetTopBoxes list as the top-level ones.
	 */
	private void processServicePathCheckUnavailable() throws XmlPullParserException, IOException {
		String EndTag = "servicePathCheckUnavailable"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "MPFAppChannel" )) { //$NON-NLS-1$
					MPFAppChannel = Integer.valueOf( parser.nextText() );
				} else if (TagName.equalsIgnoreCase( "setTopBoxes" )) { //$NON-NLS-1$
					processSetTopBoxes();
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}
	}

	/**
	 * Reads the id child of a session block into sessionID; a repeated id overwrites the earlier
	 * one.
	 */
	private void processSessionId() throws XmlPullParserException, IOException {
		String EndTag = "session"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "id" )) { //$NON-NLS-1$
					sessionID = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}

	}

	/**
	 * Parses one setTopBox block into a SetTopBox and appends it to SetTopBoxes, or skips it if a
	 * required value is blank. Values are first gathered into locals, so child order does not
	 * matter; the object is built only after the setTopBox end tag.
	 */
	private void processSetTopBox() throws XmlPullParserException, IOException {
		String Id = null;
		String Ip = null;
		String Port = null;
		String friendlyName = null;
		String lastModified = null;
		String diasEnabled = null;
		// Stays false when no wasAssociated element is present.
		Boolean wasAssociated = false;
		String EndTag = "setTopBox"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "id" )) { //$NON-NLS-1$
					Id = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "ip" )) { //$NON-NLS-1$
					Ip = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "port" )) { //$NON-NLS-1$
					Port = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "friendlyName" )) { //$NON-NLS-1$
					friendlyName = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "daisEnabled" )) { //$NON-NLS-1$
					diasEnabled = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "lastModified" )) { //$NON-NLS-1$
					lastModified = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				// Checked on the end tag, so an empty wasAssociated element still counts; its text
				// is ignored.
				if(parser.getName().equalsIgnoreCase( "wasAssociated" ))
					wasAssociated = true;
				else
					done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}

		SetTopBox stb;
		// Checks run in the order name, ip, port, id, and the first blank value drops the box with
		// a debug log. The parser is already past the box, so its siblings are still read.
		if (friendlyName == null || friendlyName.length() < 1) {
			Log.d( TAG, "friendlyName is blank, not creating STB" ); //$NON-NLS-1$
			return;
		}
		if (Ip == null || Ip.length() < 1) {
			Log.d( TAG, "Ip is blank, not creating STB" ); //$NON-NLS-1$
			return;
		}
		if (Port == null || Port.length() < 1) {
			Log.d( TAG, "Port is blank, not creating STB" ); //$NON-NLS-1$
			return;
		}
		if (Id == null || Id.length() < 1) {
			Log.d( TAG, "Id is blank, not creating STB" ); //$NON-NLS-1$
			return;
		}
		stb = new SetTopBox( friendlyName, Ip, Port, Id );
		// A missing daisEnabled, or the value unknown, gives UverseModeUnknown. Any other
		// unmatched value, such as one with surrounding spaces, leaves setMode uncalled.
		if (diasEnabled == null || diasEnabled.equalsIgnoreCase( "unknown" )) { //$NON-NLS-1$
			stb.setMode( SetTopBox.UverseMode.UverseModeUnknown );
		} else if (diasEnabled.equalsIgnoreCase( "open" )) { //$NON-NLS-1$
			stb.setMode( SetTopBox.UverseMode.UverseModeOpen );
		} else if (diasEnabled.equalsIgnoreCase( "closed" )) { //$NON-NLS-1$
			stb.setMode( SetTopBox.UverseMode.UverseModeClosed );
		} else if (diasEnabled.equalsIgnoreCase( "managed" )) { //$NON-NLS-1$
			stb.setMode( SetTopBox.UverseMode.UverseModeManaged );
		}
		stb.setWasAssociated(wasAssociated);
		// <lastModified>2013-2-22.16.52. 34</lastModified>
		if (lastModified != null) {
			// The pattern takes an unpadded month and hour, a two-digit day and minutes, and a dot
			// followed by a space before the seconds. It parses in the default time zone.
			SimpleDateFormat HelloFormat = new SimpleDateFormat( 
					"yyyy'-'M'-'dd'.'H'.'mm'. 'ss" ); //$NON-NLS-1$
			try {
				stb.setLastModified( HelloFormat.parse( lastModified ) );
			} catch (ParseException e) {
				// An unparseable timestamp gets the same fixed fallback Date as a missing one, so
				// every box added here has a lastModified value.
				stb.setLastModified( new Date( Date.UTC( 1900, 1, 1, 1, 1, 1 ) ) );
			}
		} else {
			stb.setLastModified( new Date( Date.UTC( 1900, 1, 1, 1, 1, 1 ) ) );
		}
		SetTopBoxes.add( stb );

	}

	/**
	 * Walks a setTopBoxes block and hands each setTopBox child to processSetTopBox, which returns
	 * on that child's end tag so this loop keeps going.
	 */
	private void processSetTopBoxes() throws XmlPullParserException, IOException {
		String EndTag = "setTopBoxes"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "setTopBox" )) { //$NON-NLS-1$
					processSetTopBox();
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}

	}

	/**
	 * Reads code and description from a status block and passes a nested error to
	 * processStatusError. description is compared case-sensitively, unlike code, so a Description
	 * element is ignored.
	 */
	private void processStatus() throws XmlPullParserException, IOException {
		String EndTag = "status"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "code" )) { //$NON-NLS-1$
					code = parser.nextText();
				} else if (TagName.equals( "description" )) { //$NON-NLS-1$
					description = parser.nextText();
				} else if (TagName.equalsIgnoreCase( "error" )) { //$NON-NLS-1$
					processStatusError();
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}

	}

	/**
	 * Decodes an error block, which is reached both from the top level and from inside status.
	 * Detailed errors go to their own helpers. Generic ones are recognised on the start tag and
	 * again on the end tag, so both empty and content-bearing elements set genericError or the
	 * flags.
	 */
	private void processStatusError() throws XmlPullParserException, IOException {
		String EndTag = "error"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "movedTo" )) { //$NON-NLS-1$
					processMovedToURL();
				} else if (TagName.equals( "servicePathCheckRequired" )) { //$NON-NLS-1$
					processServicePathCheckRequired();
				} else if (TagName.equalsIgnoreCase( "servicePathCheckUnavailable" )) { //$NON-NLS-1$
					processServicePathCheckUnavailable();
				} else if (TagName.equalsIgnoreCase( "disallowedDaisDevice" )) { //$NON-NLS-1$
					processDisallowedDaisDevice();
				} else if (TagName.equalsIgnoreCase( "authenticationRequired" )) { //$NON-NLS-1$
					processAuthenticationRequired();
				} else if (TagName.equalsIgnoreCase( "disallowedDaisApp" )) { //$NON-NLS-1$
					processDisallowedDaisApp();
				} else if (TagName.equalsIgnoreCase( "internalError" )) { //$NON-NLS-1$
					genericError = GenericError.internalError;
				} else if (TagName.equalsIgnoreCase( "invalidXML" )) { //$NON-NLS-1$
					genericError = GenericError.invalidXML;
				} else if (TagName.equalsIgnoreCase( "noInput" )) { //$NON-NLS-1$
					genericError = GenericError.noInput;
				} else if (TagName.equalsIgnoreCase( "invalidSession" )) { //$NON-NLS-1$
					genericError = GenericError.invalidSessionId;
				} else if (TagName.equalsIgnoreCase( "sessionExpired" )) { //$NON-NLS-1$
					sessionExpired = true;
				} else if (TagName.equalsIgnoreCase( "nonceRequired" )) { //$NON-NLS-1$
					nonceRequired = true;
				} else if (TagName.equalsIgnoreCase(EndTag)) {
					done = true;
				}
				break;
			// The end-tag branch matches invalidSessionId where the start-tag branch matches
			// invalidSession, so either name sets invalidSessionId.
			case XmlPullParser.END_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "internalError" )) { //$NON-NLS-1$
					genericError = GenericError.internalError;
				} else if (TagName.equalsIgnoreCase( "invalidXML" )) { //$NON-NLS-1$
					genericError = GenericError.invalidXML;
				} else if (TagName.equalsIgnoreCase( "noInput" )) { //$NON-NLS-1$
					genericError = GenericError.noInput;
				} else if (TagName.equalsIgnoreCase( "invalidSessionId" )) { //$NON-NLS-1$
					genericError = GenericError.invalidSessionId;
				} else if (TagName.equalsIgnoreCase( "sessionExpired" )) { //$NON-NLS-1$
					sessionExpired = true;
				} else if (TagName.equalsIgnoreCase( "nonceRequired" )) { //$NON-NLS-1$
					nonceRequired = true;
				} else if (TagName.equalsIgnoreCase(EndTag)) {
					done = true;
				}
				break;
			}
			if (!done)
				eventType = parser.next();
		}
	}

	/**
	 * Handles urlAccessControl, whose only recognised child is blackListedUrls; other children are
	 * stepped over.
	 */
	private void processUrlAccessControl() throws XmlPullParserException, IOException {
		String EndTag = "urlAccessControl"; //$NON-NLS-1$
		boolean done = false;
		int eventType = parser.next();
		String TagName = ""; //$NON-NLS-1$
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				TagName = parser.getName();
				if (TagName.equalsIgnoreCase( "blackListedUrls" )) { //$NON-NLS-1$
					processBlackListedUrls();
				}
				break;
			case XmlPullParser.END_TAG:
				done = parser.getName().equals(EndTag);
				break;
			}
			if (!done)
				eventType = parser.next();
		}
	}

}
