/*
 * Runs an outgoing call to the configured device with the role "friend" and no robot-online check.
 * About two seconds after creation the handler invites only if an AV context exists, creating the
 * player and ringback at that point. Broadcasts drive the rest: room creation stops the tone and
 * timer and opens SubstituteActivity when RmApplication.IsMonitor is set, otherwise AvActivity,
 * and that activity's return closes the room. A 7-second timer cancels the invite and plays a
 * closing clip, and the back key is swallowed so the hang-up button is the user's only exit.
 */
package com.dalrora.activity.action;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.mul.AvActivity;
import com.mul.SubstituteActivity;
import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MyToastView;
import com.dalrora.util.VibrateHelp;
import com.dalrora.util.VoiceHelp;
import com.dalrora.util.media.PlayerUtil;
import com.tencent.TIMCallBack;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both MediaPlayer.OnCompletionListener and PlayerUtil.PlayerListener; each callback
 * just finishes.
 */
public class CallOutMoniActivity extends BaseActivity implements View.OnClickListener,MediaPlayer.OnCompletionListener,PlayerUtil.PlayerListener{
	private Button video_main_weijitong_guaduan;
	private SyncHandler syncHandler;
	private SyncThread syncThread;        // 进入AVActivity的线程
	private String mSelfIdentifier = "";
	private int relationId;
	private ImageView video_robot_tou;
	Animation right;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callout2);
		
		initBroadcast();
		initAnima();
		initView();
		
		// Fires once after 7000 ms unless onPause or room creation cancels it first.
		timer.schedule(task, MAX_SENCONDS);
		
		syncHandler = new SyncHandler();
		syncThread = new SyncThread();
		syncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				syncThread.start();
			}
		}, 1000);
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Unlike the acceptance path, a closed room ends this screen directly.
        if(action.equals("com.dalrora.ACTION_CLOSE_ROOM_COMPLETE")){
        	System.out.println("ACTION_CLOSE_ROOM_COMPLETE");
        	finish();
        } else if(action.equals("com.dalrora.ACTION_INVITE_ACCEPTED")){
        	System.out.println("ACTION_INVITE_ACCEPTED");
        	// A relation id of "0" ends the screen without entering a room.
        	relationId = Integer.valueOf(intent.getExtras().getString("relationId"));
       		if (relationId == 0) {
       			finish();
			} else if (mQavsdkControl.enterRoom(CallOutMoniActivity.this, relationId, intent.getExtras().getString("relationId")) == 1003) {
       			closeRoom();
       		}
        } else if(action.equals("com.dalrora.ACTION_ANSWER_FAIL")){
        	System.out.println("ACTION_ANSWER_FAIL");
        	finish();
        } else if(action.equals("com.dalrora.ACTION_INVITE_REFUSED")){
        	System.out.println("ACTION_INVITE_REFUSED");
        	// -1 exits the room, 1 closes the normal AvActivity, 2 closes SubstituteActivity, and
        	// anything else, including 0, just finishes.
        	if(RmApplication.hasCreateRoom == -1){
        		//退出房间
        		closeRoom();
        	} else if(RmApplication.hasCreateRoom == 1){
        		//关闭普通会话房间
        		AvActivity.getInstance().exitAvActivity();
        	} else if(RmApplication.hasCreateRoom == 2){
        		//关闭替身房间
        		SubstituteActivity.getInstance().exitAvActivity();
        	} else {
        		finish();
        	}
       	} else if (action.equals("com.dalrora.ACTION_ROOM_CREATE_COMPLETE")) {
       		System.out.println("ACTION_ROOM_CREATE_COMPLETE");
       		int mCreateRoomErrorCode = intent.getIntExtra("av_error_result", 0);
       		if (mCreateRoomErrorCode != 0) {
       			MyToastView.getInstance().Toast(CallOutMoniActivity.this, "暂时无法创建房间！");
       			finish();
       		} else {
		    	player.stop();
		    	if (timer != null && task != null) {
		    			timer.cancel();
		    			task.cancel();
		    			timer = null;
		    			task = null;
				}
       			startAVActivity();
       		}
	   	} else if (action.equals("com.dalrora.ACTION_INVITE_ARRIVE")) {
	   		// Message 0x2 disables the hang-up button once the invite has arrived.
	   		syncHandler.sendEmptyMessage(0x2);
	   	} else if("NET_CHANGE_RECEIVER_UNCONNECTION".equals(action)){
	   		//当前没有连接网络
	   		Toast.makeText(CallOutMoniActivity.this, "您已掉线", Toast.LENGTH_SHORT).show();
	   		finish();
	   	}
    };
};
	
	/**
	 * Seven actions are registered, and onReceive has a branch for each.
	 */
	private void initBroadcast(){
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_INVITE_ARRIVE");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_ANSWER_FAIL");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_ROOM_CREATE_COMPLETE");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_INVITE_ACCEPTED");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_INVITE_REFUSED");
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_CLOSE_ROOM_COMPLETE");
		registerBroadCast(mBroadcastReceiver, "NET_CHANGE_RECEIVER_UNCONNECTION");
	}
	
	private void initAnima(){
		video_robot_tou = (ImageView)findViewById(R.id.video_robot_tou);
		right = AnimationUtils.loadAnimation(this, R.anim.yaobait);
		video_robot_tou.startAnimation(right);
	}
	
	private void initView(){
		video_main_weijitong_guaduan = (Button)findViewById(R.id.video_main_weijitong_guaduan);
		video_main_weijitong_guaduan.setOnClickListener(this);
	}
	
	private static final int MAX_SENCONDS = 7*1000;
	
	@SuppressLint("HandlerLeak")
	private class SyncHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A screen that is already closing sends no invite.
			if(msg.what == 0x0 && !isFinishing()){
				// No else branch: without an AV context no invite is sent and no player is
				// created.
				if (mQavsdkControl.getAVContext() != null) {
					mSelfIdentifier = RmApplication.getInstance().getUserName();
					invite();
				}
				
			}else if(msg.what == 0x2){
				video_main_weijitong_guaduan.setEnabled(false);
			}
		}
	}
	
	private class SyncThread extends Thread{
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
	
	private void invite(){
		System.out.println("invite.....");
		if (mQavsdkControl == null || !mQavsdkControl.hasAVContext()) {
			mQavsdkControl = RmApplication.getInstance().getMulQavsdkControl();
			MyToastView.getInstance().Toast(this, "目前掉线，已重新登陆！");
			mQavsdkControl.startContext(this, RmApplication.getInstance().getUserName(), RmApplication.getInstance().getUserSig(), new TIMCallBack() {
				
				@Override
				public void onSuccess() {
					
				}
				
				@Override
				public void onError(int code, String desc) {
				}
			});
			finish();
		} else {
			mQavsdkControl.invite(app.getDeviceId_2(), "friend");
			// The player exists only after an invite goes out, which is why onPause, onClick and
			// the timer task check it for null.
			player = new PlayerUtil(this);
			player.setPlayerListener(CallOutMoniActivity.this);
			player.playAssetsFile("outgoing.ogg", true);
		}
	}
	
	/**
	 * Unlike the other call screen, the exitRoom result is ignored and the screen always finishes.
	 */
	private void closeRoom(){
		mQavsdkControl = app.getMulQavsdkControl();
		mQavsdkControl.exitRoom();
		finish();
	}
	
	private void cancel(){
		mQavsdkControl.cancel(app.getDeviceId_2());
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground ends the 7-second timeout, so the timer cannot cancel the invite
		// while another screen, such as the call screen, is on top.
		if (timer != null && task != null) {
			task.cancel();
			timer.cancel();
			task = null;
			timer = null;
		}
		if(player != null){
			player.stop();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
		RmApplication.IsMonitor = false;
		// Unregistered unconditionally, since no other path here unregisters the receiver.
		unregisterReceiver(mBroadcastReceiver);
		syncHandler.removeCallbacksAndMessages(null);
		syncThread = null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_main_weijitong_guaduan:
			// Both click feedback settings default to false when unset.
			boolean clickVibrate = RmApplication.getSettingBoolean("clickVibrate", false);
			if(clickVibrate){
				VibrateHelp.vSimple(CallOutMoniActivity.this, 40);
			}
			boolean clickVoice  = RmApplication.getSettingBoolean("clickVoice", false);
			if(clickVoice){
				VoiceHelp.playSound();
			}
			if(player != null){
				player.stop();
			}
			cancel();
			break;
		}
	}
	
	/**
	 * 打开视频通话画面
	 */
	private void startAVActivity() {
		System.out.println("CallOutActivity打开：：：：relationId  relationId:: " + relationId);
		// IsMonitor chooses the target screen; both get the same relationId, selfIdentifier and
		// "out" type extras.
		if (RmApplication.IsMonitor) {
			startActivityForResult(new Intent(CallOutMoniActivity.this, SubstituteActivity.class).putExtra("relationId", relationId).putExtra("selfIdentifier", mSelfIdentifier).putExtra("toavtype","out"),0);
		} else {
			startActivityForResult(new Intent(CallOutMoniActivity.this, AvActivity.class).putExtra("relationId", relationId).putExtra("selfIdentifier", mSelfIdentifier).putExtra("toavtype","out"),0);
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the call screen clears IsMonitor, then exits the room and finishes.
		RmApplication.IsMonitor = false;
		closeRoom();
	}

	PlayerUtil player;
	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}
	
	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		public void run() {
			// Runs on the Timer thread after 7 seconds; it cancels the invite even when no player
			// was created, and then plays a clip only if one was.
			mQavsdkControl.cancel(app.getDeviceId_2());// 取消机器人。
			// 未发出邀请时播放器尚未创建
			if (player != null) {
				player.playAssetsFile("man_mang.mp3", false);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the screen from closing without cancelling the invite.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void playOver() {
		finish();
	}
}
