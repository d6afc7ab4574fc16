/*
 * Checks for a connected network, turns a user name into a call room number, and builds two kinds
 * of dialog. The methods are independent static helpers with no shared state.
 */
package com.mul;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络检查、房间号和通用对话框
 */
public class Util {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, so the result is false instead of a
		// NullPointerException.
		return info != null && info.isConnected();
	}

	/** 由用户名（手机号）得到正整数房间号，同名同号 */
	public static int changeNum(String name) {
		// The mask clears the sign bit, so the hash lies in 0..2^31-1. The modulo and the +1 then
		// give a room in 1..99999999, never 0. For example, a hash of 99999999 gives 0 + 1 = 1.
		return (name.hashCode() & 0x7fffffff) % 99999999 + 1;
	}

	public static ProgressDialog newProgressDialog(Context context, int textId) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(textId));
		dialog.setCancelable(false);
		return dialog;
	}

	/** 标题为 textId 的错误框，内容由调用方 setMessage */
	public static AlertDialog newErrorDialog(Context context, int textId) {
		return new AlertDialog.Builder(context).setTitle(textId).setMessage("").setPositiveButton("确定", null).create();
	}
}
