/*
 * matches() needs the whole string to fit, so any extra character fails.
 */
package com.dalrora.util;

/**
 * 手机号码校验
 */
public class MobileNum {
	/** 11 位大陆手机号：1 开头，第二位 3-9 */
	public static boolean isMobileNum(String mobiles) {
		return mobiles.matches("1[3-9]\\d{9}");
	}
}
