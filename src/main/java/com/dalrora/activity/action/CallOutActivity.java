/*
 * Drives an outgoing video call: about two seconds after creation it invites the device, shows the
 * hang-up button and plays a ringback, then reacts to broadcasts that report acceptance, refusal,
 * failure, room creation or lost network. A one-second delayed post starts SyncThread, which
 * sleeps another second and sends message 0 to SyncHandler on the main thread, where the invite is
 * made. Acceptance enters a room, and a completed room stops the tone and timer and opens
 * AvActivity; returning from it closes the room. A 20-second timer plays one of two clips
 * depending on whether a robot-online broadcast arrived, and the clip's end cancels the invite.
 * The static RmApplication.hasCreateRoom decides how refusal and teardown behave.
 */
package com.dalrora.activity.action;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mul.AvActivity;
import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.service.IMService;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MyLog;
import com.dalrora.util.MyToastView;
import com.dalrora.util.media.PlayerUtil;
import com.tencent.TIMCallBack;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 拨出电话
 */
public class CallOutActivity extends BaseActivity implements View.OnClickListener,
		PlayerUtil.PlayerListener {
	public static final String TAG = CallOutActivity.class.getName();
	private RelativeLayout rela_video_weijietong;
	private Button video_main_weijitong_guaduan;
	private SyncHandler syncHandler;
	private SyncThread syncThread; // 进入AVActivity的线程
	private String mSelfIdentifier = "";

	/**
	 * Parsed from the accept broadcast's string extra, then passed to AvActivity as an int.
	 */
	private int relationId;
	private ImageView video_robot_tou;
	Animation right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callout);
		initBroadcast();
		initView();
		// Fires once after 20000 ms unless room creation or onDestroy cancels it first.
		timer.schedule(task, MAX_SENCONDS);
		syncHandler = new SyncHandler();
		syncThread = new SyncThread();
		// The invite runs about two seconds after onCreate: one second for this post plus the
		// thread's own one-second sleep.
		syncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				syncThread.start();
			}
		}, 1000);
		// Created here because the timer task and invite() both use it without a null check.
		player = new PlayerUtil(CallOutActivity.this);
		player.setPlayerListener(CallOutActivity.this);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalrora.ACTION_CLOSE_ROOM_COMPLETE")) {
				MyLog.i(TAG, "==挂断电话时候调用");
			} else if (action.equals("com.dalrora.ACTION_INVITE_ACCEPTED")) {
				MyLog.i(TAG, "====接通时候调用");
				// Message 2 hides the waiting layout.
				syncHandler.sendEmptyMessage(2);
				MyLog.i("AVProgress",
						"邀请接受hasCreateRoom：" + RmApplication.hasCreateRoom);
				relationId = Integer
						.valueOf(intent.getExtras().getString("relationId"));
				// A relationId of 0 ends the screen, -2 in hasCreateRoom means the call was
				// already cancelled, and an enterRoom result of 1003 closes the room instead of
				// waiting for it.
				if (relationId == 0) {
					finish();
				} else if (RmApplication.hasCreateRoom == -2) {
					finish();
				} else if (mQavsdkControl.enterRoom(CallOutActivity.this,
						relationId, intent.getExtras().getString("relationId")) == 1003) {
					closeRoom();
				}
			} else if (action.equals("com.dalrora.ACTION_ANSWER_FAIL")) {
				MyLog.i(TAG, "电弧为接通，电话挂断===");
				finish();
			} else if (action.equals("com.dalrora.ACTION_INVITE_REFUSED")) {
				// 接受方拒绝，回调方法中关闭机器人
				MyLog.i(TAG, "==用户点击挂断按钮====");
				// 0 means no room yet and just finishes, -1 (set when room creation completes)
				// exits the room, 1 asks the running AvActivity to exit; any other value does
				// nothing here.
				if (RmApplication.hasCreateRoom == 0) {
					finish();
				} else if (RmApplication.hasCreateRoom == -1) {
					closeRoom();
				} else if (RmApplication.hasCreateRoom == 1) {
					AvActivity.getInstance().exitAvActivity();
				}
			} else if (action.equals("com.dalrora.ACTION_ROOM_CREATE_COMPLETE")) {
				MyLog.i(TAG, "======进入画面-接通电话");
				// Marks the room as created, so a later refusal goes through closeRoom.
				RmApplication.hasCreateRoom = -1;
				int mCreateRoomErrorCode = intent.getIntExtra(
						"av_error_result", 0);
				if (mCreateRoomErrorCode != 0) {
					MyToastView.getInstance().Toast(CallOutActivity.this,
							"暂时无法创建房间！");
					finish();
				} else {
					player.stop();
					// Cancelling here keeps the busy or offline clip from playing once the call
					// connects; nulling both lets onDestroy skip its own cancel.
					if (timer != null && task != null) {
						timer.cancel();
						task.cancel();
						timer = null;
						task = null;
					}
					startAVActivity();
				}
			} else if (action.equals("com.dalrora.activity.ui.MainActivity.ROBOT_ONLINE")) {
				MyLog.i(TAG, "====机器人反馈，表示机器人在线");
				// Set on the main thread and read by the timer thread when the 20 seconds run out.
				ROBOT_ONLINE = true;
			} else if ("NET_CHANGE_RECEIVER_UNCONNECTION".equals(action)) {
				// 当前没有连接网络
				Toast.makeText(CallOutActivity.this, "您已掉线", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		};
	};
	/**
	 * 机器人是否在线标识位，默认不在线
	 */
	private boolean ROBOT_ONLINE = false;

	/**
	 * Eight actions are registered; ACTION_INVITE_ARRIVE has no branch in onReceive, so it is
	 * ignored.
	 */
	private void initBroadcast() {
		registerBroadCast(mBroadcastReceiver, "com.dalrora.activity.ui.MainActivity.ROBOT_ONLINE");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_INVITE_ARRIVE");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_ANSWER_FAIL");
		registerBroadCast(mBroadcastReceiver,
				"com.dalrora.ACTION_ROOM_CREATE_COMPLETE");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_INVITE_ACCEPTED");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_INVITE_REFUSED");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_CLOSE_ROOM_COMPLETE");
		registerBroadCast(mBroadcastReceiver, "NET_CHANGE_RECEIVER_UNCONNECTION");
	}

	private void initView() {
		rela_video_weijietong = (RelativeLayout) findViewById(R.id.rela_video_weijietong);
		video_robot_tou = (ImageView) findViewById(R.id.video_robot_tou);
		right = AnimationUtils.loadAnimation(this, R.anim.yaobait);
		video_robot_tou.startAnimation(right);
		video_main_weijitong_guaduan = (Button) findViewById(R.id.video_main_weijitong_guaduan);
		video_main_weijitong_guaduan.setOnClickListener(this);
		// Kept hidden until the handler's invite step shows it, so cancel_phone cannot run before
		// an invite is attempted.
		video_main_weijitong_guaduan.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("HandlerLeak")
	private class SyncHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A screen that is already closing sends no invite.
			if (msg.what == 0x0 && !isFinishing()) {
				// Without an AV context the handler starts one with empty callbacks, tells the
				// user the system is busy and finishes; the invite is not retried.
				if (mQavsdkControl.getAVContext() != null) {
					mSelfIdentifier = RmApplication.getInstance().getUserName();
					invite();
					rela_video_weijietong.setVisibility(View.VISIBLE);
					video_main_weijitong_guaduan.setVisibility(View.VISIBLE);
				} else {
					mQavsdkControl.startContext(null,
							RmApplication.getInstance().getUserName(),
							RmApplication.getInstance().getUserSig(),
							new TIMCallBack() {

								@Override
								public void onSuccess() {

								}

								@Override
								public void onError(int code, String desc) {

								}
							});
					MyToastView.getInstance().Toast(CallOutActivity.this,
							"系统繁忙，请稍后再试");
					finish();
				}
			} else if (msg.what == 0x2) {
				rela_video_weijietong.setVisibility(View.GONE);
			}
		}
	}

	// 判断机器人是否在线时间长度
	private static final int MAX_SENCONDS = 20 * 1000;

	/**
	 * Sleeps off the main thread, then hands control back through message 0; an interrupt only
	 * cuts the sleep short and the message is still sent.
	 */
	private class SyncThread extends Thread {
		@Override
		public void run() {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			syncHandler.sendEmptyMessage(0x0);
		}
	}

	private void invite() {
		// A missing control or AV context restarts the context and finishes instead of inviting.
		if (mQavsdkControl == null || !mQavsdkControl.hasAVContext()) {
			mQavsdkControl = RmApplication.getInstance().getMulQavsdkControl();
			MyToastView.getInstance().Toast(this, "目前掉线，已重新登陆！");
			mQavsdkControl.startContext(null, RmApplication.getInstance()
					.getUserName(),
					RmApplication.getInstance().getUserSig(),
					new TIMCallBack() {

						@Override
						public void onSuccess() {

						}

						@Override
						public void onError(int code, String desc) {

						}
					});
			finish();
		} else {
			String peers;
			// A null or empty user role falls back to "others".
			if (null != app.getUserrole() && !"".equals(app.getUserrole())) {
				peers = app.getUserrole();
			} else {
				peers = "others";
			}
			MyLog.i("AVProgress", "app:" + peers + " ,deviceid: "
					+ app.getDeviceId_2());
			mQavsdkControl.invite(app.getDeviceId_2(), peers);
			// The ringback is started with true, while the timer's closing clips pass false.
			player.playAssetsFile("outgoing.ogg", true);
		}
	}

	/**
	 * Fetches the control again from app, logs whether exitRoom returned 0, and finishes in either
	 * case.
	 */
	public void closeRoom() {
		mQavsdkControl = app.getMulQavsdkControl();
		int ret = mQavsdkControl.exitRoom();
		if (ret != 0) {
			MyLog.i("room", "异常关闭房间==========");
		} else {
			MyLog.i("room", "正常关闭房间==========");
		}
		finish();
	}

	// 取消此次视频的呼叫
	private void cancel_phone() {
		// -2 makes onDestroy skip its unregister, because this method has already unregistered the
		// receiver; a second tap finds -2 and does nothing.
		if (RmApplication.hasCreateRoom == -2) {
			return;
		}
		RmApplication.hasCreateRoom = -2;
		unregisterReceiver(mBroadcastReceiver);
		mQavsdkControl.cancel(app.getDeviceId_2());
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume; ROBOT_ONLINE only turns true when the matching broadcast arrives.
		IMService.getInstance().sendMessage("robot_online_message");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (right != null) {
			right.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (right != null) {
			right.cancel();
		}
		RmApplication.IsMonitor = false;
		// -2 means cancel_phone already unregistered the receiver.
		if (RmApplication.hasCreateRoom != -2) {
			unregisterReceiver(mBroadcastReceiver);
		}
		if (timer != null && task != null) {
			task.cancel();
			timer.cancel();
			task = null;
			timer = null;
		}
		player.stop();
		syncHandler.removeCallbacksAndMessages(null);
		syncThread = null;
		// hasCreateRoom is static, so it is reset to 0, the value refusal handling treats as no
		// room.
		RmApplication.hasCreateRoom = 0;
		ActivityCollector.removeActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_main_weijitong_guaduan:
			cancel_phone();
			player.stop();
			break;
		}
	}

	/**
	 * 打开视频通话画面
	 */
	private void startAVActivity() {
		MyLog.i("AVProgress", "startAVActivity");

		Intent intent = new Intent(this, AvActivity.class);
		intent.putExtra("relationId", relationId);
		intent.putExtra("selfIdentifier", mSelfIdentifier);
		intent.putExtra("toavtype", "out");
		startActivityForResult(intent, 0);
	}

	/**
	 * Any return from AvActivity, whatever its codes, closes the room and finishes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		rela_video_weijietong.setVisibility(View.GONE);
		RmApplication.IsMonitor = false;
		closeRoom();
	}

	PlayerUtil player;
	Timer timer = new Timer();
	/**
	 * Runs on the Timer thread; for example, if the robot-online broadcast came within 20 seconds
	 * it plays man_mang.mp3, otherwise man_nonet.mp3, and either way clears the flag.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			if (ROBOT_ONLINE) {
				player.playAssetsFile("man_mang.mp3", false);
				ROBOT_ONLINE = false;
				MyLog.i(TAG, "===计时结束,机器人在线33333333333.");
			} else {
				player.playAssetsFile("man_nonet.mp3", false);
				MyLog.i(TAG, "===计时结束,机器人不在线.");
				ROBOT_ONLINE = false;
			}

		}
	};

	@Override
	public void playOver() {
		MyLog.i(TAG, "音频播放完毕");
		mQavsdkControl.cancel(app.getDeviceId_2());
		finish();
	}
}
