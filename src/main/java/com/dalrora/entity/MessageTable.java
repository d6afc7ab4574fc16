/*
 * LitePal table row for a received image. isread and ischeck are int flags that stay 0 until they
 * are set.
 */
package com.dalrora.entity;

import org.litepal.crud.DataSupport;

/**
 * 收到的图片消息（表 MessageTable）：data 为时间，uuid 为文件路径
 */
public class MessageTable extends DataSupport {
	private String data;
	private String uuid;
	private int isread;
	private int ischeck;

	public void setData(String data) {
		this.data = data;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public void setIscheck(int ischeck) {
		this.ischeck = ischeck;
	}
}
