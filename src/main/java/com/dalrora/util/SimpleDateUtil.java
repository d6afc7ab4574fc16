/*
 * Formats epoch milliseconds in the default time zone. A new formatter each call means threads
 * share none.
 */
package com.dalrora.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class SimpleDateUtil {
	/** 消息时间，格式 yyyy-MM-dd HH:mm:ss，按文字排序即按时间排序 */
	public static String formatMessage(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
	}
}
