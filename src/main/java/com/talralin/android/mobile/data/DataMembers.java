package com.talralin.android.mobile.data;

/**
 * Flags and constants shared by the phone app's screens.
 */
public class DataMembers {

	/** Facebook friends list types: all friends, a name search, the selected friends. */
	public static final int All = 0;
	public static final int SEARCH = 1;
	public static final int SELECTED = 2;

	/** The Facebook permissions the app asks for when signing in. */
	public static final String[] PERMISSIONS = new String[] { "publish_stream", "read_stream", "offline_access" };

	/** False once the user has turned the remotes off. */
	public static boolean REMOTE_FLAG = true;

	/** True while program lists show episode details. */
	public static boolean EPISODE_VIEW = false;

	/** Set when data was (re)loaded, so the main screen refreshes its lists when shown again. */
	private static boolean restart;

	public static boolean isRestart() {
		return restart;
	}

	public static void setRestart(boolean restart) {
		DataMembers.restart = restart;
	}
}
