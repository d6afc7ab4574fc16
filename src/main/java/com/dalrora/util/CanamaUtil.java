/*
 * Checks camera access by opening the default camera and releasing it at once. Any exception, such
 * as a denied permission or a busy camera, yields false.
 */
package com.dalrora.util;

import android.hardware.Camera;

public class CanamaUtil {
	
	public static boolean isCameraPermission(){
		boolean flag = true;
		try {
			Camera  mCameraDevice = Camera.open();
			mCameraDevice.release();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
}
