/*
 * Plays one video from the URL in the "video_url" extra with a standard MediaController bar, and
 * leaves through onBackPressed when playback completes or the back icon is tapped.
 */
package com.dalrora.activity.action;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.util.ActivityCollector;

public class VideoPlayActivity extends BaseActivity {

	private VideoView videoView;
	String video_url;
	int mCurPosition = 0;
	ImageView iv_video_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meaasge_video_type);

		Intent it = getIntent();
		video_url = it.getStringExtra("video_url");
		mCurPosition = it.getIntExtra("position", mCurPosition);

		initView();

	}

	/**
	 * 初始化视频播放控件，按照视频的路径设置播放
	 */
	private void initView() {
		videoView = (VideoView) findViewById(R.id.videoview_message);
		// Uri.parse needs a non-null string, so callers must supply "video_url".
		videoView.setVideoURI(Uri.parse(video_url));

		MediaController mediaController = new MediaController(this);//设置播放工具栏
		// start() below is called before the source is prepared; VideoView begins playback once
		// preparation finishes.
		videoView.setMediaController(mediaController);

		// 开始播放
		videoView.start();

		// Completion is handled the same way as the back icon.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				onBackPressed();
			}
		});
		iv_video_back = (ImageView) findViewById(R.id.iv_video_back);
		iv_video_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}

}
