/*
 * Password login screen: it checks the network, the phone number format and a non-empty password,
 * then sends the MD5 of the password in a login request. On a zero result it starts the Tencent
 * context with the user signature kept on app, then asks the presenter to query the account's
 * devices. Login results and the presenter's QueryView callbacks become Messages on one Handler,
 * which opens the device query, device binding or main screen. It then closes the wait dialog and
 * finishes this activity.
 */
package com.dalrora.activity.action.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mul.Util;
import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.activity.action.FindwordActivity;
import com.dalrora.activity.action.MipcaActivity;
import com.dalrora.activity.action.QueryActivity;
import com.dalrora.activity.action.login.parsenter.QueryParsenter;
import com.dalrora.activity.action.login.view.QueryView;
import com.dalrora.activity.action.register.activity.RegisterNewActivity;
import com.dalrora.activity.ui.MainActivity;
import com.dalrora.entity.DeviceInfo;
import com.dalrora.http.XUtil;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MD5;
import com.dalrora.util.MobileNum;
import com.dalrora.util.MyLog;
import com.dalrora.util.MyToastView;
import com.dalrora.util.ViewClickExtra;
import com.tencent.TIMCallBack;
import com.tencent.tls.customview.EditTextWithClearButton;

import java.util.ArrayList;
import java.util.TimerTask;

public class LoginPasswordActivity extends BaseActivity implements QueryView {

	private static final int LOGIN_ERROR_DIALOG = 3565;
	private static final String TAG = "login";
	EditTextWithClearButton et_username_login, et_password_login;
	Button btn_login;
	private TextView rela_register, rela_forget;
	/**
	 * Handler message codes: REN_NUM (3564) carries the login result, while the three below are
	 * 3566, 3567 and 3568, one per next screen.
	 */
	private static final int REN_NUM = 3564;
	private static final int ACTIVITY_QUERY = REN_NUM + 2;
	private static final int ACTIVITY_BIND = REN_NUM + 3;
	private static final int ACTIVITY_MAIN = REN_NUM + 4;
	/**
	 * Hold the typed values; loginToApp replaces loginPassword with its MD5 hash.
	 */
	String loginName, loginPassword;

	private ViewClickExtra mListener = new ViewClickExtra() {

		@Override
		public void onClick(View v) {
			super.onClick(v);

			switch (v.getId()) {
			case R.id.btn_login:
				// Checks run in order (network, phone number format, non-empty password), and only
				// the first failure shows a toast.
				if(Util.isNetworkAvailable(LoginPasswordActivity.this)){
					loginName = et_username_login.getText().toString();
					loginPassword = et_password_login.getText().toString();
					if (MobileNum.isMobileNum(loginName) == false) {
						MyToastView.getInstance().Toast(LoginPasswordActivity.this, "请输入正确的手机号码");
					} else if (TextUtils.isEmpty(loginPassword)) {
						MyToastView.getInstance().Toast(LoginPasswordActivity.this, "请输入密码");
					} else {
						// The plain password is stored on app before loginToApp hashes it;
						// initEditText refills both fields from these values.
						app.setUserName(loginName);
						app.setPassword(loginPassword);
						Log.i("ysan", "登录IM");
						loginToApp();
					}
				}else{
					MyToastView.getInstance().Toast(LoginPasswordActivity.this, "当前网络不可用");
				}
				
				break;
			case R.id.tv_forget:
				Intent forgetIntent = new Intent();
				forgetIntent.setClass(LoginPasswordActivity.this, FindwordActivity.class);
				startActivity(forgetIntent);
				break;
			case R.id.tv_register:
				Intent intent = new Intent();
				intent.setClass(LoginPasswordActivity.this, RegisterNewActivity.class);
				startActivity(intent);

				break;
			}

		}

	};
	QueryParsenter parsenter;
	public static final int PHOTO_NUM = 11;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_login_password);
		// The presenter gets this activity as its QueryView; its results come back through
		// queryMore, queryNull and queryOne.
		parsenter = new QueryParsenter(this);
		initEditText();
		onInit();
	}

	private void initEditText() {
		loginName = app.getUserName();
		loginPassword = app.getPassword();

		MyLog.i(TAG, "app获取的账号 = " + loginName);
		et_username_login = (EditTextWithClearButton) findViewById(R.id.et_username_login);
		et_username_login.setText(loginName);
		et_password_login = (EditTextWithClearButton) findViewById(R.id.et_password_login);
		et_password_login.setText(loginPassword);
	}

	public void onInit() {
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(mListener);
		rela_register = (TextView) findViewById(R.id.tv_register);
		rela_forget = (TextView) findViewById(R.id.tv_forget);
		rela_register.setOnClickListener(mListener);
		rela_forget.setOnClickListener(mListener);
	}

	/**
	 * 登录到应用
	 */
	public void loginToApp() {
		waitDialogUtil.show("登录中...");
		// Only the MD5 hash is sent, and it overwrites the plain value held in loginPassword.
		loginPassword = MD5.MD5(et_password_login.getText().toString());
		XUtil.doRequestLogin(loginName, loginPassword, new XUtil.PostListener() {
			
			@Override
			public void code(int code, String desc) {
				// The result code is boxed into msg.obj and handed to handler so it is processed
				// on the handler's thread; desc is not used.
				Message msg = new Message();
				msg.what = REN_NUM;
				msg.obj = code;
				handler.sendMessage(msg);
			}
		});

	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Back finishes every activity in ActivityCollector rather than only this one; returning false
	 * leaves the event unconsumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityCollector.finishAll();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(LoginPasswordActivity.this);
	}

	/**
	 * Built without an explicit Looper, so it binds to the thread that creates the activity and
	 * runs every case there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REN_NUM:// 登录请求返回后
				int iret = (Integer) msg.obj;

				MyLog.i(TAG, "iret = " + iret);
				// 0 means success, -1 a timeout, and any other value a rejected name or password.
				// Only the success path leaves the wait dialog up, until a next screen opens or
				// the Tencent login fails.
				if (iret == 0) {
					String sig_num = app.getUserSig();
					MyLog.i(TAG, "登录成功，请求腾讯服务器 = ");
					// Logs in to the Tencent service with the phone number and stored signature;
					// only its success starts the device query.
					mQavsdkControl.startContext(LoginPasswordActivity.this, loginName, sig_num, new TIMCallBack() {
						public void onSuccess() {
							Log.i("ysan", "登录成功");
							parsenter.queryMembers();
						}

						public void onError(int code, String desc) {
							Log.e(TAG, "登录腾讯失败==" + code + ", desc = " + desc);
							waitDialogUtil.dismiss();
							showRestartDialog();
						}
					});

				} else if (iret == -1) {
					waitDialogUtil.dismiss();
					MyToastView.getInstance().Toast(LoginPasswordActivity.this, "连接超时,请重试");
				} else {
					waitDialogUtil.dismiss();
					MyToastView.getInstance().Toast(LoginPasswordActivity.this, "登录失败,请检查用户名或者密码");
				}
				break;
			// Each navigation case starts its screen, dismisses the wait dialog shown by
			// loginToApp and finishes this activity, so back does not return here.
			case ACTIVITY_QUERY:
				Intent queryIntent = new Intent();
				queryIntent.setClass(LoginPasswordActivity.this, QueryActivity.class);
				startActivity(queryIntent);
				waitDialogUtil.dismiss();
				finish();
				break;
			case ACTIVITY_BIND:
				Intent bindIntent = new Intent();
				bindIntent.setClass(LoginPasswordActivity.this, MipcaActivity.class);
				startActivity(bindIntent);
				waitDialogUtil.dismiss();
				finish();
				break;
			case ACTIVITY_MAIN:

				Intent mainIntent = new Intent();
				mainIntent.setClass(LoginPasswordActivity.this, MainActivity.class);
				startActivity(mainIntent);
				waitDialogUtil.dismiss();
				finish();
				break;
			default:
				break;
			}
		}

		// "Login again" only closes the dialog and keeps the fields for another try. "Restart"
		// finishes every collected activity and relaunches the app's launch activity.
		private void showRestartDialog() {
			final Dialog loginerr = new Dialog(LoginPasswordActivity.this, R.style.MyDialog);
			View dialog_err = View.inflate(LoginPasswordActivity.this, R.layout.dialog_login_error, null);
			loginerr.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loginerr.setContentView(dialog_err);
			loginerr.show();
			Button btn_restart = (Button) dialog_err.findViewById(R.id.btn_restart);
			Button btn_login_again = (Button) dialog_err.findViewById(R.id.btn_login_again);
			btn_login_again.setOnClickListener(new ViewClickExtra() {

				@Override
				public void onClick(View v) {
					super.onClick(v);
					loginerr.dismiss();
				}
			});
			btn_restart.setOnClickListener(new ViewClickExtra() {

				@Override
				public void onClick(View v) {
					super.onClick(v);

					Intent restart = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
					ActivityCollector.finishAll(); // 结束所有Activity
					restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(restart);
				}
			});
		}
	};

	/**
	 * Opens the device query screen.
	 */
	@Override
	public void queryMore() {
		Message msg = new Message();
		msg.what = ACTIVITY_QUERY;
		handler.sendMessage(msg);
	}

	/**
	 * Opens the device binding screen.
	 */
	@Override
	public void queryNull() {
		Message msg = new Message();
		msg.what = ACTIVITY_BIND;
		handler.sendMessage(msg);
	}

	@Override
	public String getUsername() {
		return app.getUserName();
	}

	@Override
	public void showToast(final String desc) {
		// Posted to handler so it may be called from any thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				MyToastView.getInstance().Toast(LoginPasswordActivity.this, desc);
			}
		});
	}

	@Override
	public void queryOne(ArrayList<DeviceInfo> infos) {
		// Reads only the first device, so infos must hold at least one entry or get throws.
		DeviceInfo dev = infos.get(0);
		MyLog.i(TAG, dev.toString());
		// Puts back the "VTR9200" prefix that QueryModelImpl.parseJson strips from device ids.
		app.setDeviceId("VTR9200" + dev.getDeviceId());
		app.setAdmin(dev.getIsAdmin());
		app.setNickname(dev.getNickName());
		app.setUserrole(dev.getUserrole());
		app.setUsericon(dev.getUsericon());
		app.setChildname(dev.getChildName());
		app.setChildAge(dev.getChildAge());
		app.setChildSex(dev.getChildSex());
		// Sends ACTIVITY_MAIN (3568) once the device's fields are copied onto app, which opens the
		// main screen.
		Message msg = new Message();
		msg.what = ACTIVITY_MAIN;
		handler.sendMessage(msg);
	}

	/**
	 * Timer job that closes the wait dialog and sends LOGIN_ERROR_DIALOG to the handler.
	 */
	class LoginTask extends TimerTask {

		@Override
		public void run() {
			waitDialogUtil.dismiss();
			handler.sendEmptyMessage(LOGIN_ERROR_DIALOG);
		}

	}

	Dialog loginerr;
}
