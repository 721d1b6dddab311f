/*
 * Logs at error level; extra data only via toString.
 */
package com.bugsense.trace;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the BugSense crash-reporting service, which is not rebuilt here: what the app
 * reports is written to the Android log instead of being sent.
 */
public class BugSenseHandler {

	public static void log(String tag, Exception e) {
		Log.e(tag, "Reported error", e);
	}

	public static void log(String tag, Map<String, String> extraData, Exception e) {
		Log.e(tag, "Reported error " + extraData, e);
	}
}
