package com.apsalar.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Apsalar analytics SDK, which no registry serves. It sends nothing: it keeps the
 * session state and records each event (its name, then its key/value arguments) so a run can read
 * them back.
 */
public class Apsalar
{
	private static boolean sessionActive;
	private static final List<List<Object>> events = Collections.synchronizedList(new ArrayList<List<Object>>());

	public static void startSession(Context context, String apiKey, String secret)
	{
		sessionActive = true;
	}

	public static void event(String name, Object... args)
	{
		List<Object> event = new ArrayList<Object>();
		event.add(name);
		event.addAll(Arrays.asList(args));
		events.add(event);
	}

	public static void endSession()
	{
		sessionActive = false;
	}

	/** Whether a session was started and not yet ended. */
	public static boolean isSessionActive()
	{
		return sessionActive;
	}

	/** The events recorded so far, oldest first. */
	public static List<List<Object>> getEvents()
	{
		return events;
	}
}
