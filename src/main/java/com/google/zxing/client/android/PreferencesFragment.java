package com.google.zxing.client.android;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/** The Settings tab: vibrate after a scan, and keep scans in history; both on by default. */
public class PreferencesFragment extends PreferenceFragment {

	/**
	 * These keys must match those in R.xml.preferences; ScanFragment reads both with true as the
	 * default.
	 */
	public static final String KEY_VIBRATE = "preferences_vibrate";
	public static final String KEY_HISTORY = "preferences_history";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
