package com.dalrora.util;

import android.net.Uri;
import android.text.TextUtils;

import com.dalrora.data.AppConfig;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 上传文件到服务器
 */
public class UpdateFile {
	SendListener listener;

	/**
	 * 上传用户头像图片
	 * @param userName
	 */
	public static void pistFileImage(final  String userName) {
		// The avatar is read from this fixed path under AppConfig.BASE_URL. If that file is
		// absent, nothing is uploaded and no callback runs.
		String path = AppConfig.BASE_URL + "/reeman/update.png";
		final File photofile = new File(path);
		if (photofile.exists()) {
			// The upload runs on its own thread because postFile blocks until the HTTP request
			// finishes.
			new Thread() {
				@Override
				public void run() {
					String url = "http://api.example:88/tlsuser.php?action=newSetUserIcon&username="
							+ Uri.encode(userName);
					postFile(photofile, url, null);
				};
			}.start();

		}
	}

	/**文件上传     上传图片用的     客户端
	 * @param file
	 * @param url
	 * @param listener
	 */
	public static void postFile(File file, String url, SendListener listener) {

		// Any exception, whether network, I/O or parsing, reports faild() to the caller.
		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			FileEntity fileEntity = new FileEntity(file,
					"binary/octet-stream");

			httppost.setEntity(fileEntity);

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			System.out.println(response.getStatusLine());// 通信信息

			// Only a 200 response with a body is parsed. Any other status ends without calling the
			// listener.
			if (resEntity != null
					&& response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity(),
						"utf-8");
 				System.out.println("in is===== " + result);
				commonJsonParse(result, listener);
			}

			// Releases the response body so the connection can be freed, whether or not the body
			// was read.
			if (resEntity != null) {
				resEntity.consumeContent();
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.faild();
			}
		}
	}

	/**
	 * Expects a JSON object with an integer "statusCode". A value of 0 calls success(), any other
	 * value calls faild(), and an empty body or malformed JSON also calls faild(). A null listener
	 * (the avatar upload) is told nothing.
	 */
	private static void commonJsonParse(String response, SendListener listener) {
		if (listener == null) {
			return;
		}
		if (response.length() > 0) {
			try {

				// A leading byte-order mark would break tokenizing, so it is stripped first.
				JSONTokener jsonParser = new JSONTokener(removeBOM(response));
				JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
				int ret = jsonResult.getInt("statusCode");

				if (ret == 0) {
					System.out.println("=======方法文件上传成功");
					listener.success();
				} else {
					System.out.println("=======方法文件上传失败");
					listener.faild();
				}

			} catch (JSONException e) {
				listener.faild();
			}
		} else {
			System.out.println("=======方法文件上传失败");
			listener.faild();
		}
	}

	public interface SendListener {
		void success();

		void faild();
	}

	/**
	 * Removes at most one leading U+FEFF. Null and empty strings are returned unchanged.
	 */
	public static final String removeBOM(String data) {
		if (TextUtils.isEmpty(data)) {
			return data;
		}

		if (data.startsWith("\uFEFF")) {
			return data.substring(1);
		} else {
			return data;
		}
	}

}
