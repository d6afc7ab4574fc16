/*
 * Typed getters and setters for three boolean settings stored through RmApplication's setting
 * methods: GPS on, the English toggle and the update no-more-tip flag. Each getter returns false
 * when its key has never been set.
 */
package com.dalrora.util;

import com.dalrora.RmApplication;

/** SharedPreferencers 效用类 */
public class SharedPer {

	public static boolean isGps() {
		return RmApplication.getInstance().getSettingBoolean("gpsopen", false);
	}

	public static void setGps(boolean isflag) {
		RmApplication.getInstance().setSettingBoolean("gpsopen", isflag);
	}

	public static boolean isTonggleenglish() {
		return RmApplication.getInstance().getSettingBoolean("tonggleenglish", false);
	}

	public static void setTonggleenglish(boolean isChanges) {
		RmApplication.getInstance().setSettingBoolean("tonggleenglish", isChanges);
	}

	/**
	 * This text is the stored preference name, so changing it loses values that were saved
	 * earlier.
	 */
	private static final String UPDATE_NO_TIP_KEY = "不再提示";

	/**
	 * * 更新提示 是否勾选不再提示， true不再提示，false每次进入软件都提示
	 */
	public static void setNoMortTip(boolean isNoMoreTip) {
		RmApplication.getInstance().setSettingBoolean(UPDATE_NO_TIP_KEY, isNoMoreTip);
	}

	/**
	 * 更新提示 是否勾选不再提示， true不再提示，false每次进入软件都提示
	 */
	public static boolean isNoMoreTip() {
		return RmApplication.getInstance().getSettingBoolean(UPDATE_NO_TIP_KEY, false);
	}

}
