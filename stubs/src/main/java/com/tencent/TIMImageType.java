// Stand-in for the IM SDK's TIMImageType (a plain in-process replacement, see TIMManager).
package com.tencent;

/** Size of a received image: the original, a thumbnail or a large copy. */
public enum TIMImageType {
	Original, Thumb, Large
}
