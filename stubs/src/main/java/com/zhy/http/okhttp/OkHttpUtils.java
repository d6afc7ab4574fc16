/* Stand-in for okhttputils' OkHttpUtils (com.zhy.http.okhttp): get()/post() builders handed on to okhttp3, callbacks on the main thread. */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
	/**
	 * One client with default settings, with no way to set it, where okhttputils accepts one
	 * through OkHttpUtils.initClient.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static Builder get() {
		return new Builder(false);
	}

	public static Builder post() {
		return new Builder(true);
	}

	/** A GET (parameters in the query string) or a form POST. */
	public static class Builder {
		private final boolean post;
		private String url;
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		Builder(boolean post) {
			this.post = post;
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public Builder addParams(String key, String val) {
			params.put(key, val);
			return this;
		}

		/**
		 * Returns this same builder, where okhttputils' build() returns a separate RequestCall
		 * that execute is called on.
		 */
		public Builder build() {
			return this;
		}

		public void execute(final StringCallback callback) {
			HttpUrl.Builder u = HttpUrl.parse(url).newBuilder();
			FormBody.Builder form = new FormBody.Builder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (post)
					form.add(e.getKey(), e.getValue());
				else
					u.addQueryParameter(e.getKey(), e.getValue());
			}
			Request.Builder req = new Request.Builder().url(u.build());
			if (post)
				req.post(form.build());
			CLIENT.newCall(req.build()).enqueue(new Callback() {
				@Override
				public void onResponse(final Call call, Response response) {
					try {
						if (!response.isSuccessful())
							throw new IOException("HTTP " + response.code());
						final String text = response.body().string();
						MAIN.post(new Runnable() {
							public void run() {
								callback.onResponse(text, 0);
							}
						});
					} catch (IOException e) {
						onFailure(call, e);
					} finally {
						response.close();
					}
				}

				@Override
				public void onFailure(final Call call, final IOException e) {
					MAIN.post(new Runnable() {
						public void run() {
							callback.onError(call, e, 0);
						}
					});
				}
			});
		}
	}
}
