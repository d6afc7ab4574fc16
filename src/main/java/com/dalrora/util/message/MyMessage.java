/*
 * Common shape of outgoing messages: a type code plus one description string whose meaning depends
 * on the type.
 */
package com.dalrora.util.message;

public interface MyMessage {
	int MESSAGE_STYLE = 0;

	int MESSAGE_TEXT = 0;// 文本
	int MESSAGE_VIDEO = 1;// 视频
	int MESSAGE_SOUND = 2;// 语音
	int MESSAGE_FILE = 3;// 文件
	int MESSAGE_PICTURE = 4;// 图片

	public void setMessagedesc(String desc);

	public int getMessagetype();

	public String getMessagedesc();
	
}
