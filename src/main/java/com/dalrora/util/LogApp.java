/*
 * Thin static wrappers over android.util.Log, one per level from verbose to wtf, each passing the
 * tag and text straight through.
 */
package com.dalrora.util;

import android.util.Log;

/**
 * LogCat log util that encapsulates the Log class
 * 
 * @see android.util.Log
 * 
 */
public class LogApp {

	public static void logD(String tag, String text) {
		Log.d(tag, text);
	}

	public static void logE(String tag, String text) {
		Log.e(tag, text);
	}

	public static void logI(String tag, String text) {
		Log.i(tag, text);
	}

	public static void logV(String tag, String text) {
		Log.v(tag, text);
	}

	public static void logW(String tag, String text) {
		Log.w(tag, text);
	}

	/**
	 * Log.wtf reports a condition that should never happen, and the platform may handle it more
	 * severely than an error log.
	 */
	public static void logWTF(String tag, String text) {
		Log.wtf(tag, text);
	}
}
