/*
 * Plays one recording file at a time through a static MediaPlayer, with all state static and
 * shared across the app. setPath must be called first. start() discards any previous player,
 * builds a new one and tells the listener when playback begins and ends. The listener is cleared
 * after each finish, so it must be set again before every start.
 */
package com.dalrora.util;

import android.media.MediaPlayer;

/**
 * 录音文件播放类
 */
public class RecordPlayer {
	
	private static MediaPlayer mPlayer = new MediaPlayer();
	private static String path;
	private static OnPlayListener mListener;
	
	public static void setPath(String newPath) {
		path = newPath;
	}
	
	/**
	 * 开始播放
	 */
	public static void start() {
		// Without a path nothing happens, and the listener receives no callbacks.
		if (path == null) {
			return;
		}
		
		//释放上一个播放器，无论是否正在播放
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clearing the listener keeps onFinishPlay to one call per start.
				if (mListener != null) {
					mListener.onFinishPlay();
					mListener = null;
				}
			}
		});
		
		try {
			if (mListener != null) 
				mListener.onStartPlay();
			mPlayer.setDataSource(path);
			// prepare() is synchronous, so it blocks the calling thread until the file is loaded.
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			// A file that fails to load ends the play at once, so onFinishPlay follows onStartPlay.
			e.printStackTrace();
			if (mListener != null) {
				mListener.onFinishPlay();
				mListener = null;
			}
		}
	}
	
	/**
	 * 停止播放
	 */
	public static void stop() {
		if (path == null) {
			return;
		}
		
		// Only a playing player is released here, and onFinishPlay is not called when stopping.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * 设置播放接口
	 */
	public static void setOnPlayListener(OnPlayListener listener) {
		mListener = listener;
	}
	
	/**
	 * 播放接口
	 */
	public interface OnPlayListener {
		public void onStartPlay();
		public void onFinishPlay();
	}
}
