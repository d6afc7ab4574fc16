// Stand-in for the IM SDK's TIMFileElem (a plain in-process replacement, see TIMManager).
package com.tencent;

/** A file part: its bytes and its name. */
public class TIMFileElem extends TIMElem {
	private byte[] data;
	private String fileName;

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.File;
	}
}
