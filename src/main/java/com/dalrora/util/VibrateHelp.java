/*
 * Static wrappers around the system vibrator. Each vibrate call fetches the service and keeps it
 * in the shared field so that stop() can cancel it. stop() does nothing before the first
 * vibration.
 */
package com.dalrora.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrateHelp {
	/**
	 * The vibrator fetched by the last vibrate call. It stays null until one of them runs.
	 */
	private static Vibrator vibrator;

	/**
	 * 单次震动
	 */
	public static void vSimple(Context context, int millisecond) {
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(millisecond);
	}

	/**
	 * 复杂震动
	 * 
	 * @param context
	 * @param pattern
	 *            自定义震动时间方案:停(时间)震(时间)交替
	 * @param repeate
	 *            重复起始下标(-1:不循环)
	 */
	public static void vComplicated(Context context, long[] pattern,
			int repeate) {
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, repeate);
	}

	/**
	 * 停止震动
	 * 
	 */
	public static void stop() {
		// 停止震动
		if (null != vibrator) {
			vibrator.cancel();
		}
	}

}
