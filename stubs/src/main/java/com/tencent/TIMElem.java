// Stand-in for the IM SDK's TIMElem (a plain in-process replacement, see TIMManager).
package com.tencent;

/** One part of a message. */
public abstract class TIMElem {
	public abstract TIMElemType getType();
}
