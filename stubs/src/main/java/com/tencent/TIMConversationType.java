// Stand-in for the IM SDK's TIMConversationType (a plain in-process replacement, see TIMManager).
package com.tencent;

/** Kind of conversation: only one to one (C2C) is used. */
public enum TIMConversationType {
	C2C
}
