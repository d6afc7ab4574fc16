/*
 * Starts the shared RecordPlayer on the song file in onCreate. The playing flag records whether
 * playback actually began, so onDestroy only stops playback this screen started.
 */
package com.dalrora.fragment.music;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.DownloadMusic;
import com.dalrora.util.RecordPlayer;

import java.io.File;

/**
 * 音乐播放: plays the downloaded song "songid" (a file in DownloadMusic.MUSICPATH) and stops it
 * when the screen closes.
 */
public class MusicPlayActivity extends BaseActivity {
	private boolean playing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_play);
		String songId = getIntent().getStringExtra("songid");
		((TextView) findViewById(R.id.tv_music_name)).setText(songId);
		TextView state = (TextView) findViewById(R.id.tv_music_state);
		// The file is built before the null check, so a missing extra gives a path ending in the
		// text null. The check on the next line rejects that case.
		File file = new File(DownloadMusic.MUSICPATH + songId);
		if (songId == null || !file.isFile()) {
			state.setText("音乐文件不存在");
			return;
		}
		state.setText("正在播放");
		// RecordPlayer is driven through static calls, so the path must be set before start.
		RecordPlayer.setPath(file.getPath());
		RecordPlayer.start();
		playing = true;
	}

	/** 返回 */
	public void goBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (playing) {
			RecordPlayer.stop();
		}
		ActivityCollector.removeActivity(this);
	}
}
