/*
 * Downloads files over HTTP with the xUtils HttpUtils client into a fixed music folder on external
 * storage, and logs only success or failure. The client lives in a static field that the
 * constructor sets, so getInstance() must run before the static download().
 */
package com.dalrora.util;

import android.os.Environment;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 下载音乐类
 */
public class DownloadMusic {
	
	private static HttpUtils http;
	private static DownloadMusic instance;
	public static final String MUSICPATH = Environment.getExternalStorageDirectory()
		.getPath() + "/reeman/music_download/";
	
	public DownloadMusic() {
		http = new HttpUtils();
		// At most three requests run at the same time.
		http.configRequestThreadPoolSize(3);
	}
	
	/**
	 * Double-checked lazy creation, so only the first call constructs the client.
	 */
	public static DownloadMusic getInstance() {
		if (instance == null) {
			synchronized (DownloadMusic.class) {
				if (instance == null) 
					instance = new DownloadMusic();
			}
		}
		return instance;
	}
	
	/**
	 * saveFileName is appended to MUSICPATH as given, so it must be a bare file name. The outcome
	 * is logged and not returned to the caller.
	 */
	public static void download(String url, final String saveFileName) {
		http.download(url, MUSICPATH + saveFileName, new RequestCallBack<File>() {
			
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				Log.d("comehere", "downloadsuccess");
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.d("comehere", "downloadfailure");
			}
		});
	}
}
