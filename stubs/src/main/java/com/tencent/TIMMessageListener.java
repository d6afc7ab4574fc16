// Stand-in for the IM SDK's TIMMessageListener (a plain in-process replacement, see TIMManager).
package com.tencent;

import java.util.List;

/** Gets the messages that peers send to the logged-in user, on the main thread. */
public interface TIMMessageListener {
	boolean onNewMessages(List<TIMMessage> msgs);
}
