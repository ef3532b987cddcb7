package com.google.zxing;

import android.content.Context;
import android.util.Log;

/** Records the app's events in the log; no analytics service is served. */
public class Analytics {

	private static Analytics sInstance = null;

	/**
	 * Made on the first call under the class lock, so every caller shares one instance; the
	 * context is unused.
	 */
	public static synchronized Analytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Analytics();
		}
		return sInstance;
	}

	public void _sendEvent(String category, String action, String label) {
		Log.i("Analytics", category + " " + action + " " + label);
	}
}
