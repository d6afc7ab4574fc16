// Stand-in for the IM SDK's TIMConversation (a plain in-process replacement, see TIMManager).
package com.tencent;

/** The conversation with one peer. */
public class TIMConversation {
	private final TIMConversationType type;
	private final String peer;

	TIMConversation(TIMConversationType type, String peer) {
		this.type = type;
		this.peer = peer;
	}

	public TIMConversationType getType() {
		return type;
	}

	public String getPeer() {
		return peer;
	}

	/** Sends to the peer: fails with 6013 while nobody is logged in, else keeps it for the peer. */
	public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
		TIMManager.getInstance().send(peer, msg, cb);
	}
}
