package com.dalrora.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dalrora.R;
import com.dalrora.activity.action.FindwordActivity;
import com.dalrora.activity.action.MipcaActivity;
import com.dalrora.activity.action.ProductActivity;
import com.dalrora.activity.action.QueryActivity;
import com.dalrora.activity.action.login.LoginPasswordActivity;
import com.dalrora.activity.action.register.activity.RegisterNewActivity;
import com.dalrora.activity.ui.MainActivity;
import com.tencent.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

/** The login screen (checks, the server's answer, the IM login, the screen for the number of devices), register and find password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

	private LoginPasswordActivity login(String phone, String pw) {
		LoginPasswordActivity screen = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.et_username_login)).setText(phone);
		((EditText) screen.findViewById(R.id.et_password_login)).setText(pw);
		ShadowToast.reset();
		screen.findViewById(R.id.btn_login).performClick();
		return screen;
	}

	private String loginTo(int devices) throws Exception {
		server.addUser(USER, AppServer.md5(PW));
		for (int i = 0; i < devices; i++)
			bind(USER, DEVICE + i, "admin");
		return nextName(login(USER, PW));
	}

	/** Register or find password, opened by the link on the login screen. */
	private RegisterNewActivity open(int link, Class<? extends RegisterNewActivity> screen) {
		LoginPasswordActivity login = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
		login.findViewById(link).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private String submit(RegisterNewActivity screen, String phone, String pw) throws Exception {
		((EditText) screen.findViewById(R.id.et_register_phone)).setText(phone);
		((EditText) screen.findViewById(R.id.et_register_password)).setText(pw);
		ShadowToast.reset();
		screen.findViewById(R.id.btn_register_submit).performClick();
		return toast();
	}

	@Test
	public void refusedLogins() throws Exception {
		server.addUser(USER, AppServer.md5(PW));
		login("139123", PW);
		assertEquals("请输入正确的手机号码", toast());
		login(USER, "");
		assertEquals("请输入密码", toast());
		login(USER, "wrong1");
		assertEquals("登录失败,请检查用户名或者密码", toast());
		assertNull(TIMManager.getInstance().getLoginUser());
	}

	@Test
	public void oneDeviceGoesToMain() throws Exception {
		assertEquals(MainActivity.class.getName(), loginTo(1));
		assertEquals(USER, TIMManager.getInstance().getLoginUser());
		assertEquals(server.getUserSig(USER), app.getUserSig());
		assertEquals(DEVICE + 0, app.getDeviceId_2());
	}

	@Test
	public void productPageWithStoredLoginAndNoDeviceAsksTheServer() throws Exception {
		bind(USER, DEVICE, "admin");
		app.setUserName(USER);
		app.setPassword(AppServer.md5(PW));
		app.setUserSig("sig-" + USER);
		ProductActivity screen = Robolectric.buildActivity(ProductActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), nextName(screen));
		assertEquals(DEVICE, app.getDeviceId_2());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void productPageReportsAnUnreadableDeviceList() throws Exception {
		app.setUserName(USER);
		app.setPassword(AppServer.md5(PW));
		app.setUserSig("sig-" + USER);
		serveRaw("[]");
		Robolectric.buildActivity(ProductActivity.class).setup();
		assertEquals("查询设备失败,请检查网络", toast());
	}

	@Test
	public void severalDevicesGoToTheList() throws Exception {
		assertEquals(QueryActivity.class.getName(), loginTo(2));
	}

	@Test
	public void noDeviceGoesToTheScanner() throws Exception {
		assertEquals(MipcaActivity.class.getName(), loginTo(0));
	}

	@Test
	public void register() throws Exception {
		RegisterNewActivity screen = open(R.id.tv_register, RegisterNewActivity.class);
		assertEquals("请输入正确的手机号码", submit(screen, "2391234567", PW));
		assertEquals("请输入密码", submit(screen, USER, ""));
		assertEquals("注册成功", submit(screen, USER, PW));
		assertTrue(server.isUser(USER, AppServer.md5(PW)));
		assertEquals(LoginPasswordActivity.class.getName(), nextName(screen));
		assertEquals(USER, app.getUserName());
		assertEquals("该手机号已注册", submit(open(R.id.tv_register, RegisterNewActivity.class), USER, "other1"));
	}

	@Test
	public void findPassword() throws Exception {
		RegisterNewActivity screen = open(R.id.tv_forget, FindwordActivity.class);
		assertEquals("用户不存在", submit(screen, USER, "newpw1"));
		server.addUser(USER, AppServer.md5(PW));
		assertEquals("重置密码成功", submit(screen, USER, "newpw1"));
		assertTrue(server.isUser(USER, AppServer.md5("newpw1")));
		assertEquals(LoginPasswordActivity.class.getName(), nextName(screen));
	}
}
