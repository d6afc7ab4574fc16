/*
 * Reuses the registration form and its validation. It changes only the title text and sends the
 * phone and hashed password to the reset request instead of to registration.
 */
package com.dalrora.activity.action;

import com.dalrora.activity.action.register.activity.RegisterNewActivity;
import com.dalrora.http.XUtil;

/**
 * 找回密码：手机号和新密码交给服务器，成功后回到登录界面（界面与注册相同）
 */
public class FindwordActivity extends RegisterNewActivity {

	@Override
	protected String title() {
		return "重置密码";
	}

	@Override
	protected void submit(String phone, String md5Password, XUtil.PostListener listener) {
		XUtil.doFindPassword(phone, md5Password, listener);
	}
}
