// Stand-in for the smartads ad service, which is not rebuilt here: every call does nothing.
package com.smartads;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.smartads.ads.AdBannerType;

public class Plugins {

	public static void onCreate(Activity activity) {
	}

	public static void adRequestBanner(Activity activity, AdBannerType type) {
	}

	public static void setBannerPosition(Activity activity, RelativeLayout.LayoutParams params) {
	}

	public static void onResume(Activity activity, String name) {
	}

	public static void onPause(Activity activity, String name) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void showBanner(Activity activity) {
	}

	public static void hideBanner(Activity activity) {
	}

	public static void showGameAd(Activity activity, int type) {
	}
}
