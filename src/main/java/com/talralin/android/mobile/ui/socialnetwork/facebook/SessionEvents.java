package com.talralin.android.mobile.ui.socialnetwork.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners when a Facebook sign-in succeeds or fails and when a sign-out
 * begins and ends.
 */
public class SessionEvents {

	private static final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		synchronized (mAuthListeners) {
			mAuthListeners.add(listener);
		}
	}

	public static void removeAuthListener(AuthListener listener) {
		synchronized (mAuthListeners) {
			mAuthListeners.remove(listener);
		}
	}

	public static void addLogoutListener(LogoutListener listener) {
		synchronized (mLogoutListeners) {
			mLogoutListeners.add(listener);
		}
	}

	public static void removeLogoutListener(LogoutListener listener) {
		synchronized (mLogoutListeners) {
			mLogoutListeners.remove(listener);
		}
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners()) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : logoutListeners()) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : logoutListeners()) {
			listener.onLogoutFinish();
		}
	}

	private static LinkedList<AuthListener> authListeners() {
		synchronized (mAuthListeners) {
			return new LinkedList<AuthListener>(mAuthListeners);
		}
	}

	private static LinkedList<LogoutListener> logoutListeners() {
		synchronized (mLogoutListeners) {
			return new LinkedList<LogoutListener>(mLogoutListeners);
		}
	}

	/** Told the outcome of a sign-in. */
	public static interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	/** Told when a sign-out begins and when it has finished. */
	public static interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
