/*
 * Text message whose description is the text itself. It starts as null, and sendRobotCode skips
 * null or empty text.
 */
package com.dalrora.util.message;

public class TextMessage implements MyMessage {
			private String desc=null;
			@Override
			public int getMessagetype() {
				return MESSAGE_TEXT;
			}
			@Override
			public String getMessagedesc() {
				return desc;
			}
			@Override
			public void setMessagedesc(String desc) {
				this.desc=desc;
			}
}
