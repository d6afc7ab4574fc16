/*
 * Gets the system vibrator service from the given context and vibrates the device for a given
 * number of milliseconds.
 */
package com.dalrora.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * 拍照处理工具类 
 */
public class PhotoUtil {
	
	Context context;
	Vibrator vibrator;
	
	public PhotoUtil(Context context) {
		this.context = context;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/*操作手机震动时间(ms)*/
	public void vibrator(int time) {
		vibrator.vibrate(time);
	}
}
