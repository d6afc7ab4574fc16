/*
 * Row model for a recordings list. The name and file path are fixed at construction, and the
 * playing flag can be toggled as playback starts or stops.
 */
package com.dalrora.data;

/**
 * 录音文件列表的一项，记录是否正在播放
 */
public class DeviceInfosModel {
	private String deviceName;
	private String path;
	private boolean playing;

	public DeviceInfosModel(String deviceName, String path, boolean playing) {
		this.deviceName = deviceName;
		this.path = path;
		this.playing = playing;
	}

	public String getPath() {
		return path;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
