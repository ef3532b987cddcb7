package com.google.zxing.client.android;

import com.google.zxing.client.android.result.ResultHandler;

/** Holds the handler of the result on screen; the result screens take their buttons from it. */
public class DataManager {

	private static final DataManager sInstance = new DataManager();
	/**
	 * Null until the first ResultFragment.newInstance; each later result replaces it for every
	 * screen that reads it.
	 */
	private ResultHandler mHandler = null;

	public static DataManager getInstance() {
		return sInstance;
	}

	public void setHandler(ResultHandler handler) {
		mHandler = handler;
	}

	public ResultHandler getHandler() {
		return mHandler;
	}
}
