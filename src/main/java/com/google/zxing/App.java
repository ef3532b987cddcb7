package com.google.zxing;

/**
 * Ad switches read by the screens: banners load only while ads are enabled and the current time is
 * past mAdtime.
 */
public class App {

	/**
	 * Public and mutable, so any screen can switch ads off for the whole process.
	 */
	public static boolean isAdEnable = true;
	public static long mAdtime = 0;
}
