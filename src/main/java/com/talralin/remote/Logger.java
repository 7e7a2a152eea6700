/*
 * Wrappers over android.util.Log that format the message with String.format before logging at
 * verbose or error level.
 */
package com.talralin.remote;

public class Logger {
	public static class Log {
		public static void v(String logTag, String message, Object... args) {
			android.util.Log.v(logTag, String.format(message, args));
		}
		
		public static void e(String logTag, String message, Object... args) {
			android.util.Log.e(logTag, String.format(message, args));
		}
	}
}
