/*
 * Writes timestamped lines to a log file in a given directory and keeps two older generations
 * beside it. Each construction, and each time the counted length passes the limit, shifts the
 * current file to the old name and the old file to the older name, then reopens the current file
 * for appending. Readers get either all three files joined oldest first, or a filtered view of one
 * file.
 */
package com.att.uverseconnected;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class FileSupportLog implements SupportLogInterface {

	private final static String TAG = "FileSupportLog";

	public final static String LOG = "UVClog.txt";
	public final static String OLD_LOG = "UVClog_old.txt";
	public final static String OLDER_LOG = "UVClog_older.txt";

	PrintWriter printWriter = null;
	Date timestamp = null;
	SimpleDateFormat dateFormatter = null;

	/**
	 * The rotation limit is 64 KiB. It is compared against logFileLength, which counts message
	 * characters and not bytes or line ends, and it is checked only before the next write, so the
	 * file can grow past it.
	 */
	public long maxLogFileLength = 64 * 1024;
	public long logFileLength = 0;
	File logLocation = null;
	String logFilesPath;

	public FileSupportLog(File logLocation)
	{
		// A null directory is refused at once, because getLogFile builds every path from it.
		if( logLocation == null )
			throw new IllegalArgumentException("logLocation is null");
		this.logLocation = logLocation;
		renameOldFilesIfNecessary();
		openNewLogFile();
		timestamp = new Date();
		dateFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SS zzz");
	}

	private void renameOldFilesIfNecessary()
	{
		File log = getLogFile(LOG);
		File oldLog = getLogFile(OLD_LOG);
		File olderLog = getLogFile(OLDER_LOG);
		// The old file moves to the older name first, so the current log renamed next does not
		// land on a file still holding the previous generation.
		if(oldLog.exists())
			oldLog.renameTo(olderLog);
		if(log.exists())
			log.renameTo(oldLog);
	}

	private File getLogFile(String fileName)
	{
		return new File(logLocation.getPath() + "/" + fileName);
	}

	@Override
	public String getLogContents() throws IOException
	{
		StringBuilder ret = new StringBuilder();
		String nextLine;
		File log;
		// Files are read oldest to newest, so the joined text is in time order. Missing files are
		// skipped, and the result is empty when none exist.
		String[] files = {OLDER_LOG, OLD_LOG, LOG};

		for( String fileName : files ) {
			log = getLogFile(fileName);
			if( log.exists() ) {
				BufferedReader br = new BufferedReader(new FileReader(log));
				while((nextLine = br.readLine()) != null)
					ret.append(nextLine + "\n");
				br.close();
			}
		}
		return ret.toString();
	}

	// Returns only the request, response and query related lines of the given log file.
	@Override
	public String getLogContents(String fileName) throws IOException
	{
		
		File log;
		log = getLogFile(fileName);
		if( log.exists() )
		{
			BufferedReader br = new BufferedReader(new FileReader(log));
			String nextLine;
			StringBuilder ret = new StringBuilder();
		
			while((nextLine = br.readLine()) != null)
			{
				if(nextLine.contains("POST")||nextLine.contains("GET") || nextLine.contains("REQUEST") || nextLine.contains("Req") || nextLine.contains("RESPONSE") || nextLine.contains("Resp") || nextLine.contains("Querying") || nextLine.contains("LoggedCursor") || nextLine.contains("SQLiteQuery") )
				{
					ret.append(nextLine + "\n");
				}
			}

		
			br.close();
			return ret.toString();

		}
		else {
			return "";
		}
	}
	
	@Override
	public void log(String message)
	{
		timestamp.setTime(System.currentTimeMillis());
		String time = dateFormatter.format(timestamp);
		String fullMessage = time + ": " + message;
		// Rotation is checked before writing, so a message arriving after the limit was passed
		// goes into the fresh file.
		checkExceedLogSize();
		if(printWriter == null)
			openNewLogFile();
		if(printWriter == null) {
			// android.util.Log is used directly here, because the package's Log class writes
			// through SupportLog back into this method and would loop.
			android.util.Log.e(TAG, "The support log is not open and the message <<" + message + ">> could not be written to the support log");
			return;
		}
		printWriter.println(fullMessage);
		logFileLength = logFileLength + fullMessage.length();
		printWriter.flush();
		// PrintWriter swallows IOExceptions, so checkError is the only sign that a write failed.
		if(printWriter.checkError())
			android.util.Log.e(TAG, "An error has occured and the message <<" + message + ">> could not be written to the support log");
	}

	private void checkExceedLogSize()
	{
		if( logFileLength > maxLogFileLength )
		{
			android.util.Log.i(TAG,"Rotating logs.");
			closeLogFile();
			renameOldFilesIfNecessary();
			openNewLogFile();
		}
	}

	private void openNewLogFile()
	{
		FileOutputStream outFileStream;
		try {
			// The file is opened in append mode and its existing length is taken as the count, so
			// after a rotation that left no current file the count restarts at 0.
			outFileStream = new FileOutputStream(getLogFile(LOG), true);
			logFileLength = getLogFile(LOG).length();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		printWriter = new PrintWriter(outFileStream);
	}

	private void closeLogFile()
	{
		
	}
}
