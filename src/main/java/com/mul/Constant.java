package com.mul;

import com.dalrora.data.AppConfig;

/**
 * 收到的文件的缓存目录（以 / 结尾）
 */
public class Constant {
	/** 设备发来的图片 */
	public static final String ORG_IMG_CACHE_DIR = AppConfig.BASE_URL + "/reeman/image/";
	/** 设备发来的录音 */
	public static final String SOUNDS_CACHE_DIR = AppConfig.BASE_URL + "/reeman/sound/";
}
