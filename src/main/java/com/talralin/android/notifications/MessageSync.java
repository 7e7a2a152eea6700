package com.talralin.android.notifications;

import android.content.Intent;

import java.util.Observable;
import java.util.Observer;

/**
 * Hands push messages (Intents with seriesId/programId extras) to the screens that are showing and
 * have registered for them.
 */
public class MessageSync extends Observable {

	private static final MessageSync instance = new MessageSync();

	public static void registerForMessages(Observer observer) {
		instance.addObserver(observer);
	}

	public static void deleteMessageRegistration(Observer observer) {
		instance.deleteObserver(observer);
	}

	/**
	 * Notifies every registered observer with the message. Returns false when none is registered,
	 * that is when no screen of the app is showing.
	 */
	public static boolean postMessage(Intent message) {
		synchronized (instance) {
			if (instance.countObservers() == 0) {
				return false;
			}
			instance.setChanged();
		}
		instance.notifyObservers(message);
		return true;
	}
}
