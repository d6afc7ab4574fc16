/*
 * Loads one sound into a five-stream pool when the class initializes. Each call replays it at full
 * volume on both sides, without looping, at normal rate.
 */
package com.dalrora.util;

import android.media.AudioManager;
import android.media.SoundPool;

import com.dalrora.R;
import com.dalrora.RmApplication;

public class VoiceHelp {
	// 声音池
	private static SoundPool sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	// 声音ID
	private static int music = sp.load(RmApplication.getContext(), R.raw.down,1);

	public static void playSound() {
		// 播放音频
		sp.play(music, 1, 1, 0, 0, 1);
	}
}
