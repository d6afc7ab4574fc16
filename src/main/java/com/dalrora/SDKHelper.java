package com.dalrora;

import android.content.Context;

import com.tencent.TIMManager;

/**
 * Readies the IM SDK for the app (init) and undoes it (unInit); a login follows init.
 */
public class SDKHelper {

	public void init(Context context) {
		TIMManager.getInstance().init(context);
	}

	public void unInit() {
		TIMManager.getInstance().unInit();
	}
}
