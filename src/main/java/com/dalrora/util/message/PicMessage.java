/*
 * Picture message whose description is the image path. It starts as an empty string, and
 * sendMessage routes it to sendPicture.
 */
package com.dalrora.util.message;

//图片类型消息,picPath是图片绝对路径
public class PicMessage implements MyMessage {
	String picPath = "";
	@Override
	public void setMessagedesc(String picPath) {
		this.picPath = picPath;
	}
	@Override
	public int getMessagetype() {
		return MESSAGE_PICTURE;
	}
	@Override
	public String getMessagedesc() {
		return picPath;
	}

}
