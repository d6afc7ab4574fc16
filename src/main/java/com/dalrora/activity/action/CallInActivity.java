/*
 * Incoming video call screen: it wakes and unlocks the screen, rings for up to WAITTIME ms, and
 * lets the user accept or refuse. Accepting calls enterRoom. The room-created broadcast then stops
 * the ring, opens AvActivity and sends accept through mQavsdkControl. Call progress is shared
 * through the static RmApplication.hasCreateRoom: accept sets -2, room-created sets -1, opening
 * AvActivity sets 1, a caller cancel during -2 sets -3, and returning from AvActivity or
 * destroying resets it to 0.
 */
package com.dalrora.activity.action;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mul.AvActivity;
import com.mul.Util;
import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.CanamaUtil;
import com.dalrora.util.MyLog;
import com.dalrora.util.MyToastView;
import com.dalrora.util.media.PlayerUtil;

import java.util.Timer;
import java.util.TimerTask;

public class CallInActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Ring timeout in milliseconds. After 15 s without accept or refuse, closeTask closes the room
	 * and finishes.
	 */
	public static final int WAITTIME = 15000;
	/**
	 * True between onResume and onPause, so other code can tell whether this screen is in front.
	 */
	public static boolean isFront = false;
	private Button video_main_weijitong_guaduan;
	private Button btn_video_accept;
	private int relationId;
	private String mReceiveIdentifier = "";
	private String mSelfIdentifier = "";
	private PowerManager.WakeLock wakeLock = null;
	PlayerUtil player;
	private Timer mTimer;
	/**
	 * Runs on the Timer thread, not the UI thread. Every accept, refuse or destroy path cancels
	 * and nulls it, so the timeout does not close an answered call.
	 */
	private TimerTask closeTask = new TimerTask() {
		@Override
		public void run() {
			closeRoom();
			finish();
		}
	};
	private ImageView video_robot_tou;
	Animation right;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MyLog.i("AVProgress", "callin--action:" + action);
			if (action.equals("com.dalrora.ACTION_ROOM_CREATE_COMPLETE")) {
				// -3 is set only when the caller cancels after this side accepted (state -2), so
				// the freshly created room is closed instead of answered.
				if (RmApplication.hasCreateRoom == -3) {
					closeRoom();
				} else {
					RmApplication.hasCreateRoom = -1;
					// A missing error code reads as 0 and counts as success. relationId is nonzero
					// only after enterRoom has run.
					int mCreateRoomErrorCode = intent.getIntExtra("av_error_result", 0);
					if (mCreateRoomErrorCode == 0) {
						if (player != null) {
							player.stop();
						}
						if (relationId != 0) {
							mSelfIdentifier = app.getUserName();
							startAVActivity();
							mQavsdkControl.accept(mReceiveIdentifier, relationId);
						}
					} else {
						finish();
					}
				}
			} else if (action.equals("com.dalrora.ACTION_CLOSE_ROOM_COMPLETE")) {
				MyLog.i("AVProgress", "==挂断电话时候调用");
				finish();
			} else if (action.equals("com.dalrora.ACTION_ANSWER_FAIL")) { // 应答失败
				MyLog.i("AVProgress", "==ACTION_ANSWER_FAIL");
				closeRoom();
			} else if (action.equals("com.dalrora.ACTION_INVITE_CANCELED")) { // 发起方自己挂断
				MyLog.i("AVProgress", "==发起方自己挂断");
				mQavsdkControl.refuse(mReceiveIdentifier);
				if (closeTask != null) {
					closeTask.cancel();
					closeTask = null;
				}
				closeRoom();
				// closeRoom above already finishes this activity; these branches act on the call's
				// stage. At state 1, the open AvActivity is told to exit. During room entry (-2),
				// the state becomes -3, so the later room-created broadcast closes the room.
				if (RmApplication.hasCreateRoom == 1) {
					AvActivity.getInstance().exitAvActivity();
				} else if (RmApplication.hasCreateRoom == -1) {
					closeRoom();
				} else if (RmApplication.hasCreateRoom == 0) {
					finish();
				} else if (RmApplication.hasCreateRoom == -2) {
					RmApplication.hasCreateRoom = -3;
				}
			}else if(action.equals("NET_CHANGE_RECEIVER_UNCONNECTION")){
				Toast.makeText(CallInActivity.this, "您已掉线", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	/**
	 * Ensures the member-change path opens AvActivity only once, even if several member-change
	 * broadcasts arrive.
	 */
	private boolean isFirstMemberChange = true;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalrora.ACTION_MEMBER_CHANGE")) {
				MyLog.i("AVProgress",
						"接通成功= ACTION_MEMBER_CHANGE" + "人数：" + mQavsdkControl.getMemberList().size());
				if (mQavsdkControl.getMemberList().size() > 0) {
					if (isFirstMemberChange) {
						isFirstMemberChange = false;
						startAVActivity();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Decides below between ringing with a timeout and showing the permission dialog.
		boolean isOpen = CanamaUtil.isCameraPermission();
		setContentView(R.layout.activity_callin);
		MyLog.i("AVProgress", "=======进入接听界面");
		acquireWakeLock();
		initReceiver();
		initView();
		// The launching intent must carry extras with an "identifier" string. That caller id is
		// used for every refuse and accept.
		mReceiveIdentifier = getIntent().getExtras().getString("identifier");
		// Without camera permission there is no ringtone and no timeout; only the settings dialog
		// appears.
		if (!isOpen) {
			showErrorDialog();
		} else {
			player = new PlayerUtil(this);
			// Loops the ringtone asset until stop is called on accept, refuse or destroy.
			player.playAssetsFile("incoming.ogg", true);
			mTimer = new Timer();
			mTimer.schedule(closeTask, WAITTIME);
		}

	}

	/**
	 * Non-cancelable dialog a quarter of the screen high. The positive button opens this app's
	 * system settings page and only dismisses the dialog, leaving the call screen open. The
	 * negative button refuses the call and finishes.
	 */
	private void showErrorDialog() {
		int width = RmApplication.getInstance().getWidthPixels();
		int height = RmApplication.getInstance().getHeiPixels();
		final Dialog alert = new Dialog(this, R.style.MyDialog);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height / 4);
		View v = View.inflate(this, R.layout.reward_del_dialog, null);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(v, params);
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.show();
		Button btn_rec_dialog_yes = (Button) v.findViewById(R.id.btn_diglog_ok);
		btn_rec_dialog_yes.setText("前往");
		Button btn_rec_dialog_no = (Button) v.findViewById(R.id.btn_diglog_cancel);
		((TextView) v.findViewById(R.id.text_error_dialog_title)).setText("权限警告");
		((TextView) v.findViewById(R.id.text_error_dialog_message)).setText("相机权限未打开,请检查相机权限是否打开");

		btn_rec_dialog_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
				alert.dismiss();
			}
		});

		btn_rec_dialog_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQavsdkControl.refuse(mReceiveIdentifier);
				if (closeTask != null) {
					closeTask.cancel();
					closeTask = null;
				}
				alert.dismiss();
				finish();
			}

		});

	}

	/**
	 * All six actions share mBroadcastReceiver, registered once per action. Its onReceive has no
	 * member-change branch, so that action is acted on only by receiver while resumed.
	 */
	private void initReceiver() {
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_INVITE_CANCELED");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_MEMBER_CHANGE");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_CLOSE_ROOM_COMPLETE");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_ANSWER_FAIL");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_ROOM_CREATE_COMPLETE");
		registerBroadCast(mBroadcastReceiver, "NET_CHANGE_RECEIVER_UNCONNECTION");
	}

	private void initView() {
		video_robot_tou = (ImageView) findViewById(R.id.video_robot_tou);
		right = AnimationUtils.loadAnimation(this, R.anim.yaobait);
		video_robot_tou.startAnimation(right);

		video_main_weijitong_guaduan = (Button) findViewById(R.id.btn_video_jietong_guaduan);
		video_main_weijitong_guaduan.setOnClickListener(this);

		btn_video_accept = (Button) findViewById(R.id.btn_video_accept);
		btn_video_accept.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// player is only created when the camera permission is granted
		if (player != null) {
			player.stop();
		}
		switch (v.getId()) {
		case R.id.btn_video_accept:
			acceptCall();
			break;
		case R.id.btn_video_jietong_guaduan:
			// Refusing cancels the timeout so the task does not run closeRoom later.
			mQavsdkControl.refuse(mReceiveIdentifier);
			if (closeTask != null) {
				closeTask.cancel();
				closeTask = null;
			}
			finish();
			break;
		}
	}

	private void acceptCall() {
		if (closeTask != null) {
			closeTask.cancel();
			closeTask = null;
		}
		// If the caller already cancelled, accepting only closes. Otherwise the state moves to -2
		// and the accept/refuse bar is hidden while the room is entered.
		if (RmApplication.hasCreateRoom == -3) {
			finish();
		} else {
			MyLog.i("call", "电话接通 ========" + " " + RmApplication.hasCreateRoom);
			RmApplication.hasCreateRoom = -2;
			findViewById(R.id.rela_video_jietong).setVisibility(View.GONE);
			enterRoom();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isFront = true;
		// Registered here and unregistered in onPause, so member changes open AvActivity only
		// while this screen is in front.
		registerBroadCast(receiver, "com.dalrora.ACTION_MEMBER_CHANGE");
	}

	@Override
	protected void onPause() {
		super.onPause();
		isFront = false;
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(CallInActivity.this);
		// Reset so the next incoming call starts from state 0.
		RmApplication.hasCreateRoom = 0;
		if (closeTask != null) {
			closeTask.cancel();
			closeTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (player != null) {
			player.stop();
		}
		releaseWakeLock();
		unregisterReceiver(mBroadcastReceiver);
	}

	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Keeps the screen dim rather than bright and turns it on when acquired. It is held
			// with no timeout until onDestroy releases it.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					this.getClass().getCanonicalName());
			if (null != wakeLock) {
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public void enterRoom() {
		String relationIdStr = app.getUserName();
		// The room id is derived from this user's own name via Util.changeNum, and the same name
		// is passed to enterRoom. A nonzero return means failure.
		relationId = Util.changeNum(relationIdStr);
		mQavsdkControl = RmApplication.getInstance().getMulQavsdkControl();
		int ret = mQavsdkControl.enterRoom(this, relationId, relationIdStr);
		if (ret != 0) {
			MyToastView.getInstance().Toast(this, "进入房间失败");
			MyLog.i("call", "====进入房间失败");
			closeRoom();
			finish();
		}
	}

	private void startAVActivity() {
		// Marks the call as in progress, so a caller cancel tells AvActivity to exit instead of
		// only finishing here.
		RmApplication.hasCreateRoom = 1;
		Intent intent = new Intent(this, AvActivity.class);
		intent.putExtra("relationId", relationId);
		intent.putExtra("selfIdentifier", mSelfIdentifier);
		intent.putExtra("toavtype", "in");
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.i("call", "呼入回掉，是视屏结束，关闭房间");
		// Any result from AvActivity, whatever its code, means the call ended: the state resets
		// and the room is closed, which also finishes this screen.
		RmApplication.hasCreateRoom = 0;
		closeRoom();
	}

	private void closeRoom() {
		if (mQavsdkControl == null) {
			mQavsdkControl = app.getMulQavsdkControl();
		}
		// A nonzero exit code also sends a refuse to the caller. Both outcomes finish the
		// activity.
		int ret = mQavsdkControl.exitRoom();
		MyLog.i("call", "返回值 = " + ret);
		if (ret != 0) {
			mQavsdkControl.refuse(mReceiveIdentifier);
			MyLog.i("room", "异常关闭房间==========");
		} else {
			MyLog.i("room", "正常关闭房间==========");
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed, so the call can end only through the buttons, the timeout or
		// a broadcast.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
