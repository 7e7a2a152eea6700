/*
 * Wraps android.util.Log with the same level methods. Every message, at any level, is written to
 * the support log as "tag:msg", and it is passed to logcat under a fixed tag prefix only while
 * logcat output is enabled. Variants taking a Throwable append its stack trace on a new line.
 */
package com.att.uverseconnected;

public final class Log
{
	/**
	 * These priority values are passed straight to android.util.Log.println, so they match its
	 * VERBOSE to ASSERT constants.
	 */
	protected static final int VERBOSE = 2;
	protected static final int   DEBUG = 3;
	protected static final int    INFO = 4;
	protected static final int    WARN = 5;
	protected static final int   ERROR = 6;
	protected static final int  ASSERT = 7;

	protected static boolean LOGCAT_ENABLED_BY_DEFAULT = true;
	private static boolean logcatEnabled = LOGCAT_ENABLED_BY_DEFAULT;

	private Log(){}

	private static final String LOG_TAG_PREFIX = "com.att.UverseConnected.";

	protected static int d(String tag, String msg, Throwable tr)
	{
		return println(DEBUG, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
	}	
	
	/**
	 * When AppId is null or lacks the fixed prefix, this does nothing and the flag keeps its
	 * current value.
	 */
	public static void UVCLoging (boolean value)
	{
		// logcat output may only be toggled by applications with a matching application id
		if(UverseConnectedManager.AppId!= null && UverseConnectedManager.AppId.contains("com.att."))
		{
			setLogcatEnabled(value); 
		}		
	}
	
	protected static int d(String tag, String msg)
	{
		return println(DEBUG, tag, msg);
	}

	protected static int e(String tag, String msg, Throwable tr)
	{
		int r = println(ERROR, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
		return r;
	}
	
	protected static int e(String tag, String msg)
	{
		return println(ERROR, tag, msg);
	}
	
	protected static int i(String tag, String msg)
	{
		return println(INFO, tag, msg);
	}

	protected static int i(String tag, String msg, Throwable tr)
	{
		return println(INFO, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
	}

	protected static boolean isLogcatEnabled()
	{
		return logcatEnabled;
	}

	protected static int println(int priority, String tag, String msg)
	{
		String supportLogMsg =tag + ":" + msg;
		// The support log is written before the logcat check, so disabling logcat never silences
		// it.
		SupportLog.log(supportLogMsg);
		// Returns the byte count from android.util.Log.println, or, when logcat is off, the length
		// in bytes of "tag:msg" in the default charset.
		return logcatEnabled
				? android.util.Log.println(priority, LOG_TAG_PREFIX + tag, msg)
						: supportLogMsg.getBytes().length;
	}
	
	protected static void setLogcatEnabled(boolean enabled)
	{
		logcatEnabled = enabled;
	}
	
	protected static void stackTrace(String tag)
	{
		d(tag, "vvvvvvvv");
		// Each frame becomes a separate debug line, and the dump includes the frames of this
		// logging method itself.
		for(StackTraceElement traceElement : Thread.currentThread().getStackTrace())
			d(tag, traceElement.toString());
		d(tag, "^^^^^^^^");
	}

	protected static void stackTrace (String tag, String msg)
	{
		d(tag, msg);
		stackTrace(tag);
	}
	
	protected static int v(String tag, String msg)
	{
		return println(VERBOSE, tag, msg);
	}

	protected static int v(String tag, String msg, Throwable tr)
	{
		return println(VERBOSE, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
	}

	protected static int w(String tag, String msg, Throwable tr)
	{
		return println(WARN, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
	}

	protected static int w(String tag, String msg)
	{
		return println(WARN, tag, msg);
	}
	
	protected static int w(String tag, Throwable tr)
	{
		return println(WARN, tag, android.util.Log.getStackTraceString(tr));
	}
}
