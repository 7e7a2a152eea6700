/*
 * Static entry point for the support log. It creates one FileSupportLog on first use, in the
 * directory given to setLocation; until a location is set, messages go only to logcat. startNewLog
 * drops that instance, so the next use builds a new one, whose construction rotates the files.
 */
package com.att.uverseconnected;

import java.io.File;
import java.io.IOException;

class SupportLog {
	public final static String TAG = "SupportLog";

	public final static String LOG = "UVClog.txt";
	public final static String OLD_LOG = "UVClog_old.txt";
	public final static String OLDER_LOG = "UVClog_older.txt";

	static private SupportLogInterface logger = null;
	static File logLocation = null;
	
	static public void log(String message)
	{
		if(logLocation == null)
			android.util.Log.w(TAG, "USBOnly: " + message);
		else
		{
			if(logger == null)
				logger = new FileSupportLog(logLocation);
			logger.log(message);
		}
	}
	
	static public void setLocation(File logLocation)
	{
		// An existing logger keeps writing to its old directory until startNewLog clears it.
		SupportLog.logLocation = logLocation;
	}
	
	static public File getLocation()
	{
		return logLocation;
	}
	
	static public void startNewLog()
	{
		logger = null;
	}

	static public String getLogContents() throws IOException
	{
		// With no location set, constructing FileSupportLog throws IllegalArgumentException. A
		// logger created here rotates the files first, so the current file is read back under the
		// old name.
		if(logger == null)
			logger = new FileSupportLog(logLocation);
		return logger.getLogContents();
	}
	
	// Returns only the request, response and query related lines of the given log file.
	static public String getLogContents(String logVersion) throws IOException
	{
		if(logger == null)
			logger = new FileSupportLog(logLocation);
		return logger.getLogContents(logVersion);
		
	}
	

}
