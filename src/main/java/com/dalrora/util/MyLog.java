/*
 * Static i, e and d helpers that forward the tag and message to the SDK's platformtools Log class
 * rather than to android.util.Log.
 */
package com.dalrora.util;

import com.tencent.mm.sdk.platformtools.Log;

public class MyLog {
	public static void i(String tag,String desc) {
		Log.i(tag, desc);
	}
	public static void e(String tag,String desc) {
		Log.e(tag, desc);
	}
	public static void d(String tag, String desc) {
		Log.d(tag, desc);
	}

}
