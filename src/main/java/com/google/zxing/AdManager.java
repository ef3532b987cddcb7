/*
 * One shared AdManager hands every caller the same AdBean, so a flag changed by one screen is seen
 * by all; both flags start true.
 */
package com.google.zxing;

import android.content.Context;

/** Says which screens show a banner. */
public class AdManager {

	public static class AdBean {
		public boolean ResultBanner = true;
		public boolean ScanBanner = true;
	}

	private static final AdManager sInstance = new AdManager();
	private final AdBean mAdBean = new AdBean();

	public static AdManager getInstance() {
		return sInstance;
	}

	public AdBean getAdBean(Context context) {
		return mAdBean;
	}
}
