// Stand-in for the IM SDK's TIMImageElem (a plain in-process replacement, see TIMManager).
package com.tencent;

import java.util.ArrayList;

/** An image part: the path of a sent image, or the sizes of a received one. */
public class TIMImageElem extends TIMElem {
	private int level;
	private String path;
	private final ArrayList<TIMImage> images = new ArrayList<TIMImage>();

	/** Compression level of a sent image (0: original). */
	public void setLevel(int level) {
		this.level = level;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public ArrayList<TIMImage> getImageList() {
		return images;
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.Image;
	}
}
