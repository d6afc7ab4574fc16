// Stand-in for the IM SDK's TIMMessage (a plain in-process replacement, see TIMManager).
package com.tencent;

import java.util.ArrayList;

/** A message: its parts and its sender (set when it is sent). */
public class TIMMessage {
	private final ArrayList<TIMElem> elems = new ArrayList<TIMElem>();
	String sender = "";

	/** Adds a part; 0 on success, 1 for a null part. */
	public int addElement(TIMElem e) {
		if (e == null) {
			return 1;
		}
		elems.add(e);
		return 0;
	}

	public long getElementCount() {
		return elems.size();
	}

	public TIMElem getElement(int i) {
		return elems.get(i);
	}

	public String getSender() {
		return sender;
	}
}
