package com.att.uverseconnected;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

/**
 * Class to handle a UVC request
 */
class DCMRequest
{
	// uvcRequest Variables

	protected String							RequestName;

	/**
	 * A request is built in order: construct, startRequest, add nodes, endRequest, then send.
	 * After send, result holds the response body.
	 */
	protected XmlSerializer						serializer;

	protected StringWriter						writer;

	
	protected String							ServerUrl;
	
	protected String 							result;

	private static final String 				TAG = "DCMRequest";


	
	protected static final String				dcpVersion			= "1.0";

    
    // Socket Variables
	private static final int SOCKET_TIMEOUT = 10000; // 10 seconds


	protected DCMRequest(String RequestTypeforURL)
	{
		// set members to initial state
		serializer = Xml.newSerializer();
		writer = new StringWriter();
		ServerUrl = UverseConnectedManager.argUrl + RequestTypeforURL;

		Log.d(TAG,"Sending DCMRequest to: " + ServerUrl);
		
	}

	/**
	 * Adds the Log data to the XML request.
	 * @throws IOException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 * 
	 */
	protected void addLogData(String data) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		// add data
		addTag("data", data);
	}


	/**
	 * Adds the UVC application node to this request
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	protected void addApplicationNode(String App_Id,
			String Version,
			String Hash,
			String DCMVersion,
			String DCMPlatform) 
			throws IllegalArgumentException, IllegalStateException, IOException 
			{
		// validate the parameters
		if (Hash == null || Hash.length() != 64)
			throw new IllegalArgumentException("Invalid Hash");

		// Hash must be exactly 64 characters. App ID may be empty but at most 64 characters, and
		// Version at most 60. DCMVersion and DCMPlatform are not checked.
		if (App_Id == null || App_Id.length() > 64)
			throw new IllegalArgumentException("Invalid App ID");

		if (Version == null || Version.length() > 60)
			throw new IllegalArgumentException("Invalid Version");

		// add node
		serializer.startTag("", "application");

		addTag("id", App_Id);
		
		addTag("version", Version);

		addTag("hash", Hash);

		addTag("dcmVersion", DCMVersion);

		addTag("dcmPlatform", DCMPlatform);

		serializer.endTag("", "application");
			}

	/**
	 * Adds a DAIS device node to this request
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	protected void addDaisDevice(String Id,
			String Ip,
		    String MacAddress,
		    String Port,
			String FriendlyName)
			throws IllegalArgumentException, IllegalStateException, IOException 
			{
		// validate the parameters
		if (Id == null || Id.length() > 128)
			throw new IllegalArgumentException("Invalid ID");

		// add node
		serializer.startTag("", "daisDevice");
		// Only Id is length-checked, at 128 characters at most. Ip, Port and FriendlyName must be
		// non-null, because addTag throws NullPointerException on null text.
		addTag("id", Id);
		addTag("ip", Ip);
		// macAddress is the only optional child of daisDevice.
		if (MacAddress != null) 
			addTag("macAddress", MacAddress);
		addTag("port", Port);
		addTag("friendlyName", FriendlyName);
		serializer.endTag("", "daisDevice");
			}

	/**
	 * Adds an MRA auth token to be sent to the cloud for verification of MRA credentials
	 * @param AuthToken - the MRA auth string
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	protected void addMRAAuthToken(String AuthToken) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		// add node
		serializer.startTag("", "externalAuth");
		addTag("dbAuthenticationType", AuthToken);
		serializer.endTag("", "externalAuth");

	}
	
	/**
	 * Adds the Nonce and STB id in an openReq node.
	 * @throws IOException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 * 
	 */
	protected void addNonce(String StbId, String Nonce) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		serializer.startTag("", "openReq");
		addTag("nonce", Nonce);
		addTag("stbid", StbId);
		serializer.endTag("", "openReq");
	}

	/**
	 * Adds another DAIS Device, wrapped in an otherDaisDevices node, to this request
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	protected void addOtherDaisDevice(String Id,
			String Ip,
			String MacAddress,
			String Port,
			String FriendlyName)
			throws IllegalArgumentException, IllegalStateException, IOException 
			{
		// add node
		serializer.startTag("", "otherDaisDevices");
		// Passing null for MacAddress leaves the nested daisDevice without a macAddress element.
		addDaisDevice(Id,Ip,null,Port,FriendlyName);
		serializer.endTag("", "otherDaisDevices");
			}

	/**
	 * Adds a session node to this request
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	protected void addSessionNode(String SessionID,
			String DaisDeviceId,
			String AppId)
			throws IllegalArgumentException, IllegalStateException, IOException 
			{
		// add node	
		serializer.startTag("", "session");
		// Each child is written only when non-null, so all nulls produce an empty session element.
		if (SessionID != null) 
			addTag("id", SessionID);
		if (DaisDeviceId != null) 
			addTag("daisDeviceId", DaisDeviceId);
		if (AppId != null) 
			addTag("appId", AppId);
		serializer.endTag("", "session");
			}

	/**
	 * Adds a set top box node to this request 
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	protected void addSetTopBox(String Id,
			String Ip,
			String Port,
			String FriendlyName,
			String Nonce)
			throws IllegalArgumentException, IllegalStateException, IOException 
			{
		// add node
		serializer.startTag("", "setTopBox");
		// Every child of setTopBox is optional. Null arguments are skipped, not written as empty
		// tags.
		if (Id != null) 
			addTag("id", Id);
		if ( Ip != null) 
			addTag("ip", Ip);
		if (Port != null) 
			addTag("port", Port);
		if (FriendlyName != null) 
			addTag("friendlyName", FriendlyName);
		if (Nonce != null) {
			Log.d(TAG, "Adding Nonce to request");
			addTag("nonce", Nonce);
		}
		serializer.endTag("", "setTopBox");
			}

	/**
	 * Adds a tag to this request
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	protected void addTag(String TagName, String Text) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		// add node
		serializer.startTag("", TagName);
		// Text must be non-null, because the serializer calls methods on it.
		serializer.text(Text);
		serializer.endTag("", TagName);
	}

	/**
	 * Processes the response from the server
	 */
	protected void processResponse() 
	{
		// No-op here. It is a hook for subclasses to parse result.
		return;
	}

	/**
	 * Formats the request body before sending
	 */
	protected void formatRequestBody() 
	{
		// No-op here. It is a hook for subclasses to shape the body before sending.
		return;
	}
	
	/**
	 * Escapes special characters in a string sent to the server
	 */
	private String formatStringToServer(String info)
	{
		// replaceAll takes a regular expression. None of these patterns contain metacharacters, so
		// each is matched literally.
		info = info.replaceAll("&", "&amp;");
		info = info.replaceAll("<", "&lt;");
		info = info.replaceAll(">", "&gt;");
		info = info.replaceAll("'", "&apos;");
		info = info.replaceAll("\"", "&quote");
		
		return info;
	}

	/**
	 * Sends the request to the server and reads its response
	 */
	public void send() throws IOException, UVCException 
	{	
		// Same 405 guard as endRequest: a request without a name was never started.
		if (RequestName==null){
			throw new UVCException("RequestName is null",405);
		}		
		Log.d(TAG,"Sending Request: " + RequestName);		
		URL url = new URL(ServerUrl);
		HttpsURLConnection con;
		try{
			Log.d(TAG, "opening url connection with server.");
			// The cast requires an https ServerUrl. A ClassCastException here is not caught by the
			// IOException handler below.
			con = (HttpsURLConnection) url.openConnection();
			Log.d(TAG, "url connection opened");
		}catch (IOException e){
			Log.d(TAG, "unable to open URL Connection with server");
			throw new IOException("Unable to open url connection with server");
		}
			

		// set HTTPS stuff
		con.setSSLSocketFactory(CertificateHandler.socketFactory);
		// Enabling output makes this a POST.
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setUseCaches(false);
		con.setDefaultUseCaches(false);
		con.setRequestProperty("Content-Type","text/xml");
		
		con.setConnectTimeout(SOCKET_TIMEOUT);
		con.setReadTimeout(SOCKET_TIMEOUT);
		Log.d(TAG, "Loading socket Factory");
		con.connect();

		// Send the request body to the server
		Log.d(TAG, "Getting Output Stream from Server");
		OutputStreamWriter Writer = new OutputStreamWriter(con.getOutputStream());
		Log.d(TAG,"Sending Request : " + RequestName);
		// Sends the whole serialized body in one write. endRequest has to run first, or the root
		// element is left open.
		Writer.write(writer.toString());
		Writer.flush();
		Writer.close();
		
		// do stuff with the waiting Response from the server
        InputStreamReader reader = null;
        try
        {
        	Log.d(TAG, "Server response code: " + con.getResponseCode());
        	// Any status of 300 or more, redirects included, is read from the error stream instead
        	// of the input stream.
        	if (con.getResponseCode() > 299) { // means there was an error
        		if (con.getErrorStream() != null)
        			reader = new InputStreamReader(con.getErrorStream());
        	} else {
        		Log.d(TAG, "Getting Input Stream from Server");
        		reader = new InputStreamReader(con.getInputStream());
        	}
        }
        catch (SocketTimeoutException e)
        {
            Log.d(TAG, "Timeout waiting for a response from server");
        }
        catch (IOException e)
        {
        	Log.d(TAG, "IO Exeception while getting the input", e);
        }
		
        final StringBuilder buf = new StringBuilder();
        final char[] cbuf = new char[2048];
        int num;

        // If neither stream could be opened, the failure is only logged. result keeps its previous
        // value and send returns normally.
        if (reader != null) {
			for (;;) {
				// Reads in chunks of up to 2048 characters until read returns -1.
				num = reader.read(cbuf);
				if (-1 == num)
					break;
				buf.append(cbuf, 0, num);
			}
        
	        // An empty body sets result to "", not null.
	        if(buf.length() > 0)
	        	result = buf.toString();
	        else
	        	result = "";
	        
	        if(!RequestName.equalsIgnoreCase("DcmUseStb"))
	        	Log.d(TAG, "Response for : " + RequestName + "XML: " + result);
		}

	}

	/**
	 * Adds a knownSetTopBoxes tag to begin a multiple device node list
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected void startknownSetTopBoxes() throws IllegalArgumentException, IllegalStateException, IOException 
	{
		// start the knownSetTop Boxes
		serializer.startTag("", "knownSetTopBoxes");
	}

	/**
	 * Ends the multiple device node list in this request
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	protected void endknownSetTopBoxes() throws IllegalArgumentException, IllegalStateException, IOException 
	{
		// end the multiple list
		serializer.endTag("", "knownSetTopBoxes");
	}

	/**
	 * Begins the request
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	protected void startRequest(String RequestName) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		// startRequest must run before any add method, because setOutput is what attaches writer
		// to the serializer. The recorded name is reused by endRequest and send.
		this.RequestName = RequestName;
		
		// create root node
		serializer.setOutput(writer);
		// The root element is named after the request and carries dcpVersion="1.0".
		serializer.startTag("", RequestName);
		serializer.attribute("", "dcpVersion", dcpVersion);
	}

	/**
	 * Ends the request
	 * 
	 * @throws UVCException 
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	protected void endRequest() throws IllegalArgumentException, IllegalStateException, IOException, UVCException 
	{
		// A request that was never started is rejected with code 405. Otherwise the root is
		// closed, and endDocument closes any elements still open.
		if (RequestName==null){
			throw new UVCException("RequestName is null",405);
		}
		serializer.endTag("", RequestName);
		serializer.endDocument();
	}

}
