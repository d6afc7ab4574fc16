package com.mul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.util.ActivityCollector;

import java.util.List;

/**
 * The call screen: the peer, the room, a plain area where the video would be, and a hang-up
 * button. Extras: relationId (int), selfIdentifier, toavtype ("in" or "out"). It ends with a
 * result (hang-up, exitAvActivity, the peer leaving the room), so the calling screen closes the
 * room.
 */
public class AvActivity extends BaseActivity implements View.OnClickListener {
	private static AvActivity instance;
	protected TextView mTitle;
	private TextView mPeer;
	/** Set once a peer has been in the room, so its leaving ends the call. */
	private boolean mHadPeer = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMembers();
		}
	};

	/** The call screen shown now, null when none. */
	public static AvActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		RmApplication.hasCreateRoom = 1;
		setContentView(R.layout.activity_av);
		mTitle = (TextView) findViewById(R.id.av_title);
		mTitle.setText("in".equals(getIntent().getStringExtra("toavtype")) ? "来电通话" : "视频通话");
		mPeer = (TextView) findViewById(R.id.av_peer);
		((TextView) findViewById(R.id.av_room)).setText("房间：" + getIntent().getIntExtra("relationId", 0)
				+ "　我：" + getIntent().getStringExtra("selfIdentifier"));
		findViewById(R.id.av_hangup).setOnClickListener(this);
		registerBroadCast(mReceiver, "com.dalrora.ACTION_MEMBER_CHANGE");
		showMembers();
	}

	private void showMembers() {
		List<String> members = mQavsdkControl.getMemberList();
		if (!members.isEmpty()) {
			mHadPeer = true;
			mPeer.setText("对方：" + TextUtils.join("、", members));
		} else if (mHadPeer) {
			exitAvActivity();
		} else {
			mPeer.setText("等待对方进入房间…");
		}
	}

	@Override
	public void onClick(View v) {
		exitAvActivity();
	}

	/** Ends the call screen with a result; the calling screen then closes the room. */
	public void exitAvActivity() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		ActivityCollector.removeActivity(this);
		if (instance == this) {
			instance = null;
			RmApplication.hasCreateRoom = 0;
		}
	}
}
