/*
 * Base class for the app's screens. onCreate locks the screen to portrait, caches the application
 * singleton, the image loader and the AV control, creates a wait dialog helper and adds the
 * activity to ActivityCollector. onResume records the activity as the application's current one.
 * Subclasses use it to register receivers, show the legacy managed dialogs keyed by the DIALOG_
 * constants, and post toasts. onDestroy here does not remove the activity from ActivityCollector;
 * the subclasses shown do that in their own onDestroy.
 */
package com.dalrora.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.mul.QavsdkControl;
import com.mul.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.WaitDialogUtil;

public class BaseActivity extends Activity{
	public WaitDialogUtil waitDialogUtil;
	protected QavsdkControl mQavsdkControl;
	protected RmApplication app;	
	protected ImageLoader imageLoader;	
	/**
	 * Ids for the legacy showDialog/onCreateDialog mechanism. DIALOG_LOGOUT has no case in
	 * onCreateDialog, so requesting it yields null.
	 */
	protected static final int DIALOG_LOGIN = 0;
	protected static final int DIALOG_LOGOUT = 1;
	protected static final int DIALOG_LOGIN_ERROR = 2;
	protected static final int DIALOG_NET_ERROR = 3;
	protected ProgressDialog mDialogLogin = null;
	protected ProgressDialog mDialogLogout = null;
	private Handler mToastMessageHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
		app = RmApplication.getInstance();
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}	
		if (waitDialogUtil == null) {
			waitDialogUtil = new WaitDialogUtil(this);
		}
		mQavsdkControl = app.getMulQavsdkControl();
		ActivityCollector.addActivity(this);
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
		// The toast handler is built here on the main thread, so it posts to the main looper.
		// showToastMessage works only after the activity has resumed at least once.
		if (mToastMessageHandler == null) {
			mToastMessageHandler = new Handler();
		}
		
		app.setCurrActivity(this);
	}

	

	/**
	 * A null or empty action registers nothing. From Android 13 on, the receiver is registered as
	 * not exported, so other apps cannot deliver broadcasts to it.
	 */
	protected void registerBroadCast(BroadcastReceiver mBroadcastReceiver, String action) {
		if (!TextUtils.isEmpty(action)) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(action);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mBroadcastReceiver, intentFilter);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids with no case return null. The login progress dialog is also kept in mDialogLogin so
		// callers can dismiss it later.
		AlertDialog resultDialog = null;

		switch (id) {
		case DIALOG_LOGIN:
			mDialogLogin = Util.newProgressDialog(this, R.string.at_login);
			resultDialog = mDialogLogin;
			break;
		case DIALOG_LOGIN_ERROR:
			resultDialog = Util.newErrorDialog(this, R.string.login_failed);
			break;
		case DIALOG_NET_ERROR:
			resultDialog = Util.newErrorDialog(this, R.string.net_failed);
			break;
		}

		return resultDialog;
	}	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_LOGIN_ERROR:
			((AlertDialog) dialog).setMessage(getString(R.string.error_code_prefix));
			break;
		case DIALOG_NET_ERROR:
			((AlertDialog) dialog).setMessage(getString(R.string.error_net));
			break;
		}
	}
	
	public void showToastMessage(final String strMsg) {
		
		mToastMessageHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();  
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
