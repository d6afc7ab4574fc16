// Stand-in for the IM SDK's TIMSoundElem (a plain in-process replacement, see TIMManager).
package com.tencent;

/** A voice part: its bytes and its duration. */
public class TIMSoundElem extends TIMElem {
	private byte[] data;
	private long duration;

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.Sound;
	}
}
