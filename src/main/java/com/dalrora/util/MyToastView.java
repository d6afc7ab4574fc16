/*
 * Shows a short Toast from any thread through one lazily made shared instance.
 */
package com.dalrora.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程显示 Toast，任何线程都可调用
 */
public class MyToastView {
	private static MyToastView instance;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized MyToastView getInstance() {
		if (instance == null) {
			instance = new MyToastView();
		}
		return instance;
	}

	public void Toast(Context context, final String text) {
		// Only the application context is captured, so a posted toast holds no caller's activity.
		final Context appContext = context.getApplicationContext();
		Runnable show = new Runnable() {
			@Override
			public void run() {
				android.widget.Toast.makeText(appContext, text, android.widget.Toast.LENGTH_SHORT).show();
			}
		};
		// On the main thread it shows at once. Elsewhere it is posted to the main looper's
		// handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			handler.post(show);
		}
	}
}
