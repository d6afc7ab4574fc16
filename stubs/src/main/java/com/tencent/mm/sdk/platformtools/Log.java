// Stand-in for the SDK's log class (com.tencent.mm.sdk.platformtools.Log): forwards to android.util.Log.
package com.tencent.mm.sdk.platformtools;

public class Log {
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
