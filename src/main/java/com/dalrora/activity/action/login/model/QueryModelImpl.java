/*
 * Fetches a user's device list with a POST to the login server and reports the outcome through a
 * QueryListener instead of the return value. A zero statusCode leads to parseJson, which keeps
 * devices whose id starts with "VTR9200", strips that prefix, and delivers them. Any other code
 * reports no devices, while network or JSON errors report failure. The members list is shared by
 * successive calls and cleared at each parse.
 */
package com.dalrora.activity.action.login.model;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrora.entity.DeviceInfo;
import com.dalrora.util.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryModelImpl implements QueryModel {
	public static final String TAG = "login";
	/**
	 * Reused across queries; listeners receive this same list object, so its contents change on
	 * the next parse.
	 */
	ArrayList<DeviceInfo> members = new ArrayList<DeviceInfo>();
	@Override
	public ArrayList<DeviceInfo> queryInfo(String username, final QueryListener listener) {

		
		String url = "http://login.example:88/tlsuser.php";	
		RequestParams params = new RequestParams();
		// action and username go in the query string even though the method is POST.
		params.addQueryStringParameter("action", "getUserDeviceList");
		params.addQueryStringParameter("username", username);

		HttpUtils http = new HttpUtils();

		// The cache expiry is in milliseconds: 1000 * 10 = 10 seconds.
		http.configCurrentHttpCacheExpiry(1000 * 10);

		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {

			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// 返回的数据
				MyLog.i(TAG, "===========联网请求成功" + responseInfo.result.toString());
				// -2 is only a placeholder: a missing or non-numeric statusCode, or a body that is
				// not a JSON object, throws and ends in queryFail.
				int retCode = -2;
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result.toString());
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
					retCode = jsonObject.getInt("statusCode");
					if (retCode == 0) {// 解析Json
						// The body is parsed a second time inside parseJson.
						parseJson(responseInfo.result.toString(), listener);
					} else {
						listener.queryNull();
					}

				} catch (Exception e) {
					e.printStackTrace();
					listener.queryFail();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

				MyLog.i(TAG, "===========联网请求失败");
				listener.queryFail();
			}

		});

		// Always null; results arrive only through the listener, after send has returned.
		return null;
	}

	/**
	 * Clears and rebuilds members from the "data" array, then calls querySuccess. Text that is
	 * null or 5 characters or shorter skips parsing and reports success with an empty list. Any
	 * JSONException reports queryFail and returns without calling querySuccess.
	 */
	public void parseJson(String text, QueryListener listener) {
		members.clear();
		if (text != null && text.length() > 5) {
			try {
				JSONObject jsonObject = new JSONObject(text);
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {

					// Every field below must be present, or getString throws and the whole query
					// fails.
					JSONObject jsonObjectSon = (JSONObject) jsonArray.opt(i);
					String nickname = jsonObjectSon.getString("nickname");
					String userrole = jsonObjectSon.getString("userrole");
					String usericon = jsonObjectSon.getString("usericon");
					String admin = jsonObjectSon.getString("admin");
					String deviceid = jsonObjectSon.getString("deviceid");
					String childName = jsonObjectSon.getString("child_nickname");
					String childSex = jsonObjectSon.getString("child_sex");
					String childAge = jsonObjectSon.getString("child_yearold");
					MyLog.i(TAG, " ====deviceId=" + deviceid);
					// Example: "VTR9200ABC123" passes both checks, and substring(7) drops the
					// 7-character prefix, leaving "ABC123"; ids without the prefix are skipped.
					if (deviceid.length() > 5 && deviceid.startsWith("VTR9200")) {
						deviceid = deviceid.substring(7);
						DeviceInfo info = new DeviceInfo();
						info.setChildName(childName.trim());
						info.setDeviceId(deviceid);
						info.setNickName(nickname.trim());
						info.setIsAdmin(admin.trim());
						info.setChildAge(childAge.trim());
						info.setChildSex(childSex.trim());
						info.setUsericon(usericon.trim());
						info.setUserrole(userrole.trim());

						members.add(info);
						
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				listener.queryFail();
				return;
			}
		}
		
		listener.querySuccess(members);
	}
}
