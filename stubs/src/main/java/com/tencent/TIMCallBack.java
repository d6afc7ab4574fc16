// Stand-in for the IM SDK's TIMCallBack (a plain in-process replacement, see TIMManager).
package com.tencent;

/** Result of a call that returns nothing. */
public interface TIMCallBack {
	void onError(int code, String desc);

	void onSuccess();
}
