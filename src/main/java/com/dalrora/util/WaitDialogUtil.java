/*
 * Shows a wait dialog with no title and a given message. Because the dialog is static, every
 * instance shares it, and each show() first dismisses whatever dialog is still showing, even one
 * opened from another context.
 */
package com.dalrora.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalrora.R;

/**
 * 等待框工具
 */
public class WaitDialogUtil {
	public static final String TAG = WaitDialogUtil.class.getName();

	/**
	 * Static, so dismiss() on any instance closes the dialog that another instance showed.
	 */
	static Dialog waitDialog;
	Context context;

	public WaitDialogUtil(Context context) {
		this.context = context;
	}

	public void show(String text_dialog) {
		dismiss();
		waitDialog = new Dialog(context, R.style.MyDialog);
		View recdialog = View.inflate(context, R.layout.dialog_wait, null);
		
		TextView tv = (TextView)recdialog.findViewById(R.id.tv_dialog_wait);
		tv.setText(text_dialog);
		
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setContentView(recdialog);
		waitDialog.setCanceledOnTouchOutside(false);
		// The back key can close the dialog, but touching outside it cannot.
		waitDialog.setCancelable(true);
		MyLog.i(TAG, "dialog显示/" + context.getClass().getName());
		waitDialog.show();
	}

	public void dismiss() {
		if (waitDialog != null && waitDialog.isShowing()) {
			MyLog.i(TAG, "dialog隐藏/" + context.getClass().getName());
			waitDialog.dismiss();
		}
	}
}
