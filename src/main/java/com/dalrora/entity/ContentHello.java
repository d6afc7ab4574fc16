/*
 * LitePal table row. IMService saves one per received sound, with the time in milliseconds as type
 * and the absolute file path as content.
 */
package com.dalrora.entity;

import org.litepal.crud.DataSupport;

/**
 * 收到的录音文件（表 ContentHello）：type 为时间，content 为文件路径
 */
public class ContentHello extends DataSupport {
	private String type;
	private String content;

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
