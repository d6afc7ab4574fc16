/*
 * Blocking form-POST helpers. Each public method builds name/value pairs, and request sends them
 * through one shared OkHttpClient and parses the reply as JSON. status turns that JSON into the
 * server's statusCode and copies statusMsg into retMsg when one is given. A failed request and a
 * reply without statusCode both give -1.
 */
package com.dalrora.http;

import com.dalrora.entity.FriendBean;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用服务器的阻塞请求（在子线程调用），返回服务器的statusCode，0为成功，联网失败为-1
 */
public class HttpProcessor {
	/**
	 * One client shared by all calls, so OkHttp can reuse its connections and threads.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	/** 解除设备的所有绑定 */
	public static int unBindAll(String deviceId, StringBuilder retMsg) {
		return status(request(XUtil.URL, "action", "equpUnBind", "deviceid", deviceId), retMsg);
	}

	/** 解除用户与设备的绑定 */
	public static int unBind(String user, String deviceId, StringBuilder retMsg) {
		return status(request(XUtil.URL, "action", "userUnBind", "username", user, "deviceid", deviceId), retMsg);
	}

	/** 获取绑定该设备的用户 */
	public static int doRequestFriendInfo(String deviceId, ArrayList<FriendBean> friends) {
		JSONObject json = request(XUtil.URL, "action", "getDeviceUserList", "deviceid", deviceId);
		int ret = status(json, null);
		// The list is filled only on status 0, and items are appended rather than replacing its
		// contents.
		if (ret == 0) {
			JSONArray data = json.optJSONArray("data");
			// A missing data array leaves the list unchanged, while the status is still returned.
			for (int i = 0; data != null && i < data.length(); i++) {
				FriendBean friend = new FriendBean();
				friend.setUsername(data.optJSONObject(i).optString("username"));
				friends.add(friend);
			}
		}
		return ret;
	}

	/** 绑定设备（admin为"admin"时是管理员） */
	public static int bindAdmin(String user, String did, String admin, String userrole, String childName,
			String nickname, String childSex, String childAge) {
		return status(request(XUtil.URL, "action", "bindAdmin", "username", user, "deviceid", did, "admin", admin,
				"userrole", userrole, "child_nickname", childName, "nickname", nickname, "child_sex", childSex,
				"child_yearold", childAge), null);
	}

	/** 校验账号密码 */
	public static int doLoginTest(String user, String md5Password) {
		return status(request(XUtil.LOGIN_URL, "action", "login", "username", user, "password", md5Password), null);
	}

	/** 以表单POST名值对，返回回复json，联网失败为null */
	private static JSONObject request(String url, String... nameValues) {
		try {
			FormBody.Builder form = new FormBody.Builder();
			// Arguments alternate name and value. An odd count throws, and the catch turns that
			// into null.
			for (int i = 0; i < nameValues.length; i += 2)
				form.add(nameValues[i], nameValues[i + 1]);
			Response response = client.newCall(new Request.Builder().url(url).post(form.build()).build()).execute();
			try {
				return new JSONObject(response.body().string());
			} finally {
				// The response is closed even when its body is not valid JSON. Any exception,
				// including a parse error, makes the result null and so the status -1.
				response.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static int status(JSONObject json, StringBuilder retMsg) {
		if (json == null)
			return -1;
		if (retMsg != null)
			retMsg.append(json.optString("statusMsg"));
		// Example: a reply of statusCode 3 gives 3. A reply without the key gives -1, the same as
		// a network failure.
		return json.optInt("statusCode", -1);
	}
}
