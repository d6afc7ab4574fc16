package com.dalrora.data;

import android.os.Environment;

/**
 * 应用配置
 */
public class AppConfig {
	/** 外部存储根目录，应用文件放在其下的 /reeman/ */
	public static final String BASE_URL = Environment.getExternalStorageDirectory().getPath();
}
