/* Stand-in for xUtils' HttpUtils (com.lidroid.xutils): hands requests on to okhttp3, callbacks on the main thread. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private OkHttpClient client = new OkHttpClient();

	/** The stand-in keeps no cache, so there is nothing to expire. */
	public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
		return this;
	}

	public HttpUtils configRequestThreadPoolSize(int size) {
		Dispatcher d = new Dispatcher();
		d.setMaxRequests(size);
		client = client.newBuilder().dispatcher(d).build();
		return this;
	}

	/**
	 * Returns nothing in this stub, so the caller cannot cancel the request, unlike xUtils, where
	 * send and download return an HttpHandler for that. Only the String callback is accepted here,
	 * whereas the xUtils method is generic in the result type.
	 */
	public void send(HttpRequest.HttpMethod method, String url, RequestParams params, final RequestCallBack<String> callBack) {
		HttpUrl.Builder u = HttpUrl.parse(url).newBuilder();
		FormBody.Builder form = new FormBody.Builder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.query.entrySet())
				u.addQueryParameter(e.getKey(), e.getValue());
			for (Map.Entry<String, String> e : params.body.entrySet())
				form.add(e.getKey(), e.getValue());
		}
		Request.Builder req = new Request.Builder().url(u.build());
		if (method == HttpRequest.HttpMethod.POST)
			req.post(form.build());
		callBack.onStart();
		client.newCall(req.build()).enqueue(new Back<String>(callBack) {
			@Override
			String read(Response response) throws IOException {
				return response.body().string();
			}
		});
	}

	/** Saves the body of url to target (its folder is made). */
	public void download(String url, final String target, RequestCallBack<File> callBack) {
		callBack.onStart();
		client.newCall(new Request.Builder().url(url).build()).enqueue(new Back<File>(callBack) {
			@Override
			File read(Response response) throws IOException {
				File file = new File(target);
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(response.body().bytes());
				out.close();
				return file;
			}
		});
	}

	/** Reads a successful response off the main thread and hands the result or the failure to the main thread. */
	private abstract static class Back<T> implements Callback {
		final RequestCallBack<T> callBack;

		Back(RequestCallBack<T> callBack) {
			this.callBack = callBack;
		}

		abstract T read(Response response) throws IOException;

		@Override
		public void onResponse(Call call, Response response) {
			try {
				if (!response.isSuccessful())
					throw new IOException("HTTP " + response.code());
				final T result = read(response);
				MAIN.post(new Runnable() {
					public void run() {
						callBack.onSuccess(new ResponseInfo<T>(result));
					}
				});
			} catch (IOException e) {
				onFailure(call, e);
			} finally {
				response.close();
			}
		}

		@Override
		public void onFailure(Call call, final IOException e) {
			MAIN.post(new Runnable() {
				public void run() {
					callBack.onFailure(new HttpException(e.toString()), e.getMessage());
				}
			});
		}
	}
}
