/*
 * Asynchronous requests to the app server through xUtils. Every call except download goes through
 * post. post puts the action in the query string and the username and password in the form body,
 * then parses the reply and reports to one PostListener. A successful reply that carries userSig
 * stores it in the app before the listener runs. download only logs its outcome.
 */
package com.dalrora.http;

import com.dalrora.RmApplication;
import com.dalrora.util.MyLog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用服务器请求（异步，回调在主线程）
 */
public class XUtil {
	public static final String URL = "http://api.example:88/tlsuser.php";
	public static final String LOGIN_URL = "http://login.example:88/tlsuser.php";

	public interface PostListener {
		/** code: 服务器的statusCode（0成功，desc为整个回复），-1 联网失败 */
		void code(int code, String desc);
	}

	/** 下载url的内容保存到path */
	public static void download(String url, final String path) {
		new HttpUtils().download(url, path, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				MyLog.i("download", "下载完成 " + path);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				MyLog.i("download", "下载失败 " + msg);
			}
		});
	}

	/** 登录，成功时保存服务器返回的userSig */
	public static void doRequestLogin(String user, String md5Password, PostListener listener) {
		post(LOGIN_URL, "login", user, md5Password, listener);
	}

	/** 注册新账号 */
	public static void doRegister(String user, String md5Password, PostListener listener) {
		post(LOGIN_URL, "register", user, md5Password, listener);
	}

	/** 找回密码：设置新密码 */
	public static void doFindPassword(String user, String md5Password, PostListener listener) {
		post(LOGIN_URL, "resetPassword", user, md5Password, listener);
	}

	/** 查询用户绑定的设备，成功时desc为设备列表json */
	public static void querybindInfo(String user, PostListener listener) {
		post(URL, "getUserDeviceList", user, null, listener);
	}

	/** 查询最新版本，成功时desc含version、url */
	public static void queryVersion(PostListener listener) {
		post(URL, "getVersion", null, null, listener);
	}

	private static void post(String url, String action, String user, String md5Password, final PostListener listener) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("action", action);
		if (user != null)
			params.addBodyParameter("username", user);
		// A null user or password is left out, as for the device list and version queries.
		if (md5Password != null)
			params.addBodyParameter("password", md5Password);
		new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int code = json.getInt("statusCode");
					// The signature is saved before the listener is called, so the listener can
					// already read it from the app.
					if (code == 0 && json.has("userSig"))
						RmApplication.getInstance().setUserSig(json.getString("userSig"));
					// On success desc is the whole raw reply for the caller to parse. Otherwise it
					// is statusMsg, or an empty string when that key is absent.
					listener.code(code, code == 0 ? responseInfo.result : json.optString("statusMsg"));
				} catch (JSONException e) {
					// A reply that is not JSON or has no statusCode reports -2 with a fixed
					// message.
					listener.code(-2, "服务器返回错误");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				MyLog.i("http", "联网失败 " + msg);
				// msg is the library's failure text and is passed to the listener unchanged.
				listener.code(-1, msg);
			}
		});
	}
}
