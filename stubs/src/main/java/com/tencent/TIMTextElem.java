// Stand-in for the IM SDK's TIMTextElem (a plain in-process replacement, see TIMManager).
package com.tencent;

/** A text part. */
public class TIMTextElem extends TIMElem {
	private String text = "";

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.Text;
	}
}
