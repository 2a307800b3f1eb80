package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics service, which no registry serves in this form: it keeps the
 * session and the events it is given, where a run can read them.
 */
public class FlurryAgent {
	/** The key of the open session, or null when none is open. */
	public static String sessionKey;
	/** Each event as "name", "name {params}", with " (timed)" or " ended" behind it. */
	public static final List<String> events = new ArrayList<String>();
	static boolean appCircleEnabled;
	private static final AppCircle sAppCircle = new AppCircle();

	public static void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
	}

	public static void onEndSession(Context context) {
		sessionKey = null;
	}

	public static void logEvent(String eventName, boolean timed) {
		events.add(eventName + (timed ? " (timed)" : ""));
	}

	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
		logEvent(eventName + " " + parameters, timed);
	}

	public static void endTimedEvent(String eventName) {
		events.add(eventName + " ended");
	}

	public static void enableAppCircle() {
		appCircleEnabled = true;
	}

	public static AppCircle getAppCircle() {
		return sAppCircle;
	}
}
