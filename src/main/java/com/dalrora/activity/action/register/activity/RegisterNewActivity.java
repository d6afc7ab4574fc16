/*
 * Shared form for account screens. onCreate wires the phone and password fields to one click
 * listener. A submit click validates the input, hashes the password with MD5 and calls submit.
 * Subclasses override title and submit to reuse the flow, as the password-reset screen does. On
 * success the phone and plain password are saved to the app, and the login screen is brought to
 * the top.
 */
package com.dalrora.activity.action.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.activity.action.login.LoginPasswordActivity;
import com.dalrora.http.XUtil;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MD5;
import com.dalrora.util.MobileNum;
import com.dalrora.util.MyToastView;
import com.dalrora.util.ViewClickExtra;

/**
 * 注册新账号：手机号和密码（MD5）交给服务器，成功后回到登录界面
 */
public class RegisterNewActivity extends BaseActivity {
	private EditText et_phone, et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_new);
		et_phone = (EditText) findViewById(R.id.et_register_phone);
		et_password = (EditText) findViewById(R.id.et_register_password);
		((TextView) findViewById(R.id.tv_register_title)).setText(title());
		Button btn_submit = (Button) findViewById(R.id.btn_register_submit);
		btn_submit.setText(title());
		btn_submit.setOnClickListener(mListener);
		findViewById(R.id.iv_register_back).setOnClickListener(mListener);
	}

	/** 界面标题与按钮文字 */
	protected String title() {
		return "注册";
	}

	/** 把手机号和MD5密码交给服务器 */
	protected void submit(String phone, String md5Password, XUtil.PostListener listener) {
		XUtil.doRegister(phone, md5Password, listener);
	}

	private ViewClickExtra mListener = new ViewClickExtra() {
		@Override
		public void onClick(View v) {
			super.onClick(v);
			// The back icon and the submit button share this listener, so the view id decides
			// which path runs.
			if (v.getId() == R.id.iv_register_back) {
				finish();
				return;
			}
			// The phone is trimmed but the password is not, so spaces in a password are kept and
			// hashed.
			final String phone = et_phone.getText().toString().trim();
			final String password = et_password.getText().toString();
			if (!MobileNum.isMobileNum(phone)) {
				MyToastView.getInstance().Toast(RegisterNewActivity.this, "请输入正确的手机号码");
			} else if (TextUtils.isEmpty(password)) {
				MyToastView.getInstance().Toast(RegisterNewActivity.this, "请输入密码");
			} else {
				waitDialogUtil.show("提交中...");
				// Only the MD5 hash is sent to the server. The plain password is kept so the login
				// form can be refilled.
				submit(phone, MD5.MD5(password), new XUtil.PostListener() {
					@Override
					public void code(int code, String desc) {
						waitDialogUtil.dismiss();
						// 0 is success and -1 a network failure. Any other code, including -2 for
						// an unparsable reply, shows desc, which then holds the server's statusMsg
						// or a fixed error text.
						if (code == 0) {
							MyToastView.getInstance().Toast(RegisterNewActivity.this, title() + "成功");
							// 回到登录界面，并填好账号密码
							app.setUserName(phone);
							app.setPassword(password);
							Intent login = new Intent(RegisterNewActivity.this, LoginPasswordActivity.class);
							// CLEAR_TOP returns to an existing login screen and finishes the
							// activities above it, rather than stacking a new one.
							login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(login);
							finish();
						} else if (code == -1) {
							MyToastView.getInstance().Toast(RegisterNewActivity.this, "连接超时,请重试");
						} else {
							MyToastView.getInstance().Toast(RegisterNewActivity.this, desc);
						}
					}
				});
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen from ActivityCollector's list when it is destroyed.
		ActivityCollector.removeActivity(this);
	}
}
