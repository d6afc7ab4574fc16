// Stand-in for the IM SDK's TIMValueCallBack (a plain in-process replacement, see TIMManager).
package com.tencent;

/** Result of a call that returns a value. */
public interface TIMValueCallBack<T> {
	void onError(int code, String desc);

	void onSuccess(T t);
}
