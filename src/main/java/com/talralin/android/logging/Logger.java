package com.talralin.android.logging;

import java.util.IllegalFormatException;

/**
 * Application logging. Messages go to android.util.Log; a format with no arguments is written as
 * it is, so a message that holds '%' is never formatted. A Throwable passed as the last argument
 * is logged with its stack trace.
 */
public class Logger
{
	public static class Log
	{
		public static void v(String tag, String format, Object... args)
		{
			android.util.Log.v(tag, format(format, args), throwable(args));
		}

		public static void d(String tag, String format, Object... args)
		{
			android.util.Log.d(tag, format(format, args), throwable(args));
		}

		public static void i(String tag, String format, Object... args)
		{
			android.util.Log.i(tag, format(format, args), throwable(args));
		}

		public static void e(String tag, String format, Object... args)
		{
			android.util.Log.e(tag, format(format, args), throwable(args));
		}

		public static void logException(String tag, Throwable ex)
		{
			android.util.Log.e(tag, String.valueOf(ex), ex);
		}

		/**
		 * Formats only when arguments are given; a format that does not match its arguments is
		 * written unformatted rather than thrown.
		 */
		static String format(String format, Object... args)
		{
			if (format == null || args == null || args.length == 0)
			{
				return String.valueOf(format);
			}
			try
			{
				return String.format(format, args);
			}
			catch (IllegalFormatException ex)
			{
				return format;
			}
		}

		private static Throwable throwable(Object... args)
		{
			if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
			{
				return (Throwable) args[args.length - 1];
			}
			return null;
		}
	}
}
