/*
 * Home screen that links to the recorder's feature screens and shows whether the recording pen is
 * online. A Timer watchdog runs while the screen is in front: onStart schedules a ten-second
 * OverTimeTask, each "deviceState" message from IMService replaces it with a fresh ten-second one,
 * and if none arrives in time the task marks the pen offline. onResume attaches the message
 * listener and refreshes the connection label, onPause stops the watchdog and onDestroy ends the
 * timer. A sliding side menu and an exit dialog that logs out and returns to login complete the
 * screen.
 */
package com.dalrora.activity.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.activity.action.AddFriendActivity;
import com.dalrora.activity.action.CallOutActivity;
import com.dalrora.activity.action.CallOutMoniActivity;
import com.dalrora.activity.action.MipcaActivity;
import com.dalrora.activity.action.QueryActivity;
import com.dalrora.activity.action.RoadpullActivity;
import com.dalrora.activity.action.login.LoginPasswordActivity;
import com.dalrora.service.IMService;
import com.dalrora.update.UpdateManager;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.ViewClickExtra;
import com.dalrora.view.SlidingMenu;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
	private ImageView mIvRecord;
	private ImageView mIvVideo;
	private ImageView mIvPhoto;
	private ImageView mIvList;
	private ImageView mIvQuery;
	private TextView	mConName;
	private TextView	mTvState;
	private SlidingMenu	mSlidingMenu;
	private LinearLayout mMenuChange;
	private LinearLayout mMenuExit;
	
	int mm=0;
	boolean isTrue;
	private IMService mImService;
	private Timer mImTimer;
	private OverTimeTask mOverTask;

	/**
	 * Handed to IMService in onResume; messages that do not start with "deviceState" are ignored.
	 */
	private IMService.IMsgReceivedListener mReceiveListener=new IMService.IMsgReceivedListener() {
		@Override
		public void onMsgReceived(String msgrcv) {
			if(msgrcv.startsWith("deviceState")){
				// Expects "deviceState:<value>"; for "deviceState:abc" split gives ["deviceState",
				// "abc"] and the label shows abc, while anything after a second colon is dropped.
				String[] split = msgrcv.split(":");
				mTvState.setText("录音笔状态："+split[1]);
				// A null task means onPause has run, so messages received while paused do not
				// restart the countdown.
				if(mOverTask!=null){
					mOverTask.cancel();
					// A cancelled TimerTask cannot be scheduled again (Timer throws
					// IllegalStateException), so each reset needs a new instance.
					mOverTask=new OverTimeTask();
					mImTimer.schedule(mOverTask, 10000L);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.i("ysan周期", "onCreate");
		UpdateManager updateManager = new UpdateManager(this);//升级
		updateManager.checkUpdate();
		initView();
		initEvent();
	}
	
	@Override
	protected void onStart() {
		Log.i("ysan", "onStart");
		// Cancelling the old timer first ends its thread, so repeated starts do not leave several
		// watchdogs running.
		if(mImTimer!=null){
			mImTimer.cancel();
		}
		mImTimer = new Timer();
		mOverTask=new OverTimeTask();
		mImTimer.schedule(mOverTask, 10000L);//10秒超时任务
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		initData();
		Log.i("ysan", "onResume");
		mImService=IMService.getInstance();
		// SplashActivity and ProductActivity start the service before this screen opens, so the
		// listener is attached on the first visit too; a service started here gets it on a later
		// onResume.
		if(mImService==null){
			startService(new Intent(this,IMService.class));
		}
		if(mImService!=null){
			mImService.setIMsgReceivedListener(mReceiveListener);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Only the task is cancelled here; the timer thread stays until onStart replaces it or
		// onDestroy cancels it.
		if(mOverTask!=null){
			mOverTask.cancel();
			mOverTask=null;
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.i("ysan", "onDestroy");
		if(mImTimer!=null){
			if(mOverTask!=null){
				mOverTask.cancel();
				mOverTask=null;
			}
			mImTimer.cancel();
			mImTimer=null;
		}
		super.onDestroy();
	}
	
	private void initData() {
		// Drops the first seven characters of the device id, so an id of ten characters leaves its
		// last three; calling this from onResume refreshes the label each time the screen returns.
		String name = app.getDeviceId_2().substring(7);
		mConName.setText("当前连接："+name);
	}

	private void initEvent() {
		mIvRecord.setOnClickListener(mListener);
		mIvVideo.setOnClickListener(mListener);
		mIvPhoto.setOnClickListener(mListener);
		mIvList.setOnClickListener(mListener);
		mIvQuery.setOnClickListener(mListener);
		mMenuChange.setOnClickListener(mListener);
		mMenuExit.setOnClickListener(mListener);
		findViewById(R.id.ll_menu_files).setOnClickListener(mListener);
		findViewById(R.id.ll_menu_call).setOnClickListener(mListener);
		findViewById(R.id.ll_menu_monitor).setOnClickListener(mListener);
		findViewById(R.id.ll_menu_roadpull).setOnClickListener(mListener);
		findViewById(R.id.ll_menu_qrcode).setOnClickListener(mListener);
		findViewById(R.id.ll_menu_setting).setOnClickListener(mListener);
	}
	
	private void initView() {
		mIvRecord = (ImageView) findViewById(R.id.iv_record);
		mIvVideo = (ImageView) findViewById(R.id.iv_video);
		mIvPhoto = (ImageView) findViewById(R.id.iv_photo);
		mIvList = (ImageView) findViewById(R.id.iv_main_list);
		mIvQuery = (ImageView) findViewById(R.id.iv_scan);
		mConName=(TextView) findViewById(R.id.main_con_name);
		mTvState=(TextView) findViewById(R.id.tv_state);
		mSlidingMenu=(SlidingMenu) findViewById(R.id.slidiing_menu);
		mMenuChange=(LinearLayout) findViewById(R.id.ll_menu_change);
		mMenuExit=(LinearLayout) findViewById(R.id.ll_menu_exit);
	}

	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		// When getToggle reports true, back only toggles the sliding menu and the screen stays;
		// otherwise the screen is finished.
		if(mSlidingMenu.getToggle()){
			mSlidingMenu.toggle();
		}else{
			finish();
			super.onBackPressed();
		}
	}

	/**
	 * Shared by every tappable view and dispatched by view id; ids not listed fall through to
	 * default and do nothing.
	 */
	private ViewClickExtra mListener=new ViewClickExtra(){
		@Override
			public void onClick(View v) {
				super.onClick(v);
				switch (v.getId()) {
				case R.id.iv_record:
					Intent recordIntent=new Intent(MainActivity.this,RecordActivity.class);
					startActivity(recordIntent);
					break;
				case R.id.iv_video:
					Intent videoIntent=new Intent(MainActivity.this,VideoActivity.class);
					startActivity(videoIntent);
						break;
				case R.id.iv_photo:
					Intent bind_intent = new Intent(MainActivity.this, MipcaActivity.class);
					startActivity(bind_intent);
					overridePendingTransition(R.anim.back_in, R.anim.back_out);
					break ;
				case R.id.iv_scan:
					Intent change_intent = new Intent(MainActivity.this, QueryActivity.class);
					startActivity(change_intent);
					break ;
				case R.id.ll_menu_change:
					// Menu entries start their screen and then toggle the menu back.
					Intent settingIntent = new Intent(MainActivity.this, RecordSettingActivity.class);
					startActivity(settingIntent);
					mSlidingMenu.toggle();
					break ;
				case R.id.ll_menu_files:
					startActivity(new Intent(MainActivity.this, RecordFilesActivity.class));
					mSlidingMenu.toggle();
					break ;
				case R.id.ll_menu_call:
					startActivity(new Intent(MainActivity.this, CallOutActivity.class));
					mSlidingMenu.toggle();
					break ;
				case R.id.ll_menu_monitor:
					// This is the only entry that sets RmApplication.IsMonitor; the plain call
					// entry above leaves it as it is.
					RmApplication.IsMonitor = true;
					startActivity(new Intent(MainActivity.this, CallOutMoniActivity.class));
					mSlidingMenu.toggle();
					break ;
				case R.id.ll_menu_roadpull:
					startActivity(new Intent(MainActivity.this, RoadpullActivity.class));
					mSlidingMenu.toggle();
					break ;
				case R.id.ll_menu_qrcode:
					startActivity(new Intent(MainActivity.this, AddFriendActivity.class));
					mSlidingMenu.toggle();
					break ;
				case R.id.ll_menu_setting:
					startActivity(new Intent(MainActivity.this, SettingActivity.class));
					mSlidingMenu.toggle();
					break ;
				case R.id.ll_menu_exit:
					exitApp();
					mSlidingMenu.toggle();
					break ;
				// The list icon only opens or closes the side menu.
				case R.id.iv_main_list:
					mSlidingMenu.toggle();
					break ;
				default:
					break;
				}
			}
		
	};
	
	/**
	 * 退出程序
	 */
	private void exitApp() {
		// The dialog cannot be dismissed by back or an outside touch, so only its two buttons
		// close it.
		final Dialog alert = new Dialog(this,R.style.MyDialog);
		View v = View.inflate(this, R.layout.reward_del_dialog, null);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(v);
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.show();
		Button btn_rec_dialog_yes = (Button) v.findViewById(R.id.btn_diglog_ok);
		btn_rec_dialog_yes.setText("退出");
		Button btn_rec_dialog_no = (Button) v.findViewById(R.id.btn_diglog_cancel);
		TextView text_error_dialog_message = (TextView) v.findViewById(R.id.text_error_dialog_message);
		text_error_dialog_message.setText("确定退出软件?");
		btn_rec_dialog_yes.setOnClickListener(new ViewClickExtra() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// Logout is started with empty callbacks and not awaited; the stored password and
				// user data are cleared and every collected activity is finished right after,
				// whatever the logout outcome.
				TIMManager.getInstance().logout(new TIMCallBack() {
					@Override
					public void onError(int code, String msg) {
					}
					@Override
					public void onSuccess() {
					}
				});
				alert.dismiss();
				RmApplication.getInstance().setPassword("");
				RmApplication.getInstance().removeUserData();
				ActivityCollector.finishAll();
				startActivity(new Intent(MainActivity.this, LoginPasswordActivity.class));
				finish();
			}
		});
		btn_rec_dialog_no.setOnClickListener(new ViewClickExtra() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				alert.dismiss();
			}
		});
	}
	
	
	/**
	 * Fires only when ten seconds pass with no deviceState message resetting it, and it runs on
	 * the Timer's background thread, so the label change and toast are posted to the UI thread.
	 */
	class OverTimeTask extends TimerTask{

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTvState.setText("录音笔状态：离线");
					Toast.makeText(MainActivity.this, "录音笔离线", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
