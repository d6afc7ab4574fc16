/*
 * Gson fills these fields by reflection, so their names must match the reply's keys.
 */
package com.dalrora.data;

/**
 * 服务器返回的一个录音文件（Gson）：{"deviceName": ..., "path": ...}
 */
public class RecordFileInfo {
	private String deviceName;
	private String path;

	public String getDeviceName() {
		return deviceName;
	}

	public String getPath() {
		return path;
	}
}
