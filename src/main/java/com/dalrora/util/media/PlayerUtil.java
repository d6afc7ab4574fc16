/*
 * Plays one assets file at a time through a single MediaPlayer. Each play releases the previous
 * player first, and a completed non-looping play calls the listener.
 */
package com.dalrora.util.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.dalrora.util.MyLog;

/**
 * 播放 assets 里的提示音
 */
public class PlayerUtil {
	private Context context;
	private MediaPlayer mPlayer;
	private PlayerListener listener;

	public PlayerUtil(Context context) {
		this.context = context;
	}

	/**
	 * 播放 assets 中的文件；loop 为 false 时播完回调 playOver
	 */
	public synchronized void playAssetsFile(String name, boolean loop) {
		// Releasing first ensures a new sound never overlaps the old one.
		stop();
		try {
			AssetFileDescriptor fd = context.getAssets().openFd(name);
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			mPlayer.setLooping(loop);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The listener is read when playback completes, so one set after
					// playAssetsFile still gets called.
					if (listener != null) {
						listener.playOver();
					}
				}
			});
			// prepare() is synchronous and blocks the caller until the file is ready.
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			// Any failure, including a missing asset, is only logged, and nothing plays.
			MyLog.e("PlayerUtil", "播放失败 " + name + ": " + e);
		}
	}

	/** 停止并释放，未播放时什么也不做 */
	public synchronized void stop() {
		if (mPlayer != null) {
			// After release the old player can't be used again, so the field is cleared.
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
	}

	public interface PlayerListener {
		void playOver();
	}
}
