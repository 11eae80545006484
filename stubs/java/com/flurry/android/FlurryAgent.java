/*
 * Stand-in for the Flurry analytics SDK, which no package registry here serves.
 * It holds only the members that Core calls and logs each call through java.util.logging.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Only logs each call; the Flurry SDK records and reports sessions and events.
 */
public final class FlurryAgent {

	private static final Logger LOG = Logger.getLogger("FlurryAgent");

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		LOG.info("onStartSession " + context.getClass().getSimpleName() + " key " + apiKey);
	}

	public static void onEndSession(Context context) {
		LOG.info("onEndSession " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		LOG.info("onEvent " + eventId + " " + parameters);
	}
}
