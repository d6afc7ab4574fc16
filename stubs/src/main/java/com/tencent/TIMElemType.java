// Stand-in for the IM SDK's TIMElemType (a plain in-process replacement, see TIMManager).
package com.tencent;

/** Kind of a message element. */
public enum TIMElemType {
	Text, Image, Sound, File
}
