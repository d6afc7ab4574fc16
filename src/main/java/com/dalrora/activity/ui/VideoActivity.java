/*
 * Drives a remote video-recording screen. Taps send text commands through the IM service and show
 * a progress dialog; replies arrive in onMsgReceived, which closes the dialog, cancels the pending
 * timeout and updates the timer, rotation animation, labels and buttons. Each command schedules a
 * 10-second OverTimeTask on mImTimer, and if no reply cancels it first, the task posts
 * ERROR_IM_VIDEO to mHandler. While viewing is on, a broadcast receiver reloads MessageTable rows
 * and posts UPDATE_FPS so the newest stored frame is shown. On destroy, the timers, animation and
 * receiver are stopped and a background thread deletes every MessageTable row and the image cache
 * folder.
 */
package com.dalrora.activity.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mul.Constant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.entity.MessageTable;
import com.dalrora.service.IMService;
import com.dalrora.util.ViewClickExtra;
import com.dalrora.view.TimerView;
import com.tencent.mm.sdk.platformtools.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * Registers itself as the service's message listener, either in onCreate or on the first tap.
 */
public class VideoActivity extends BaseActivity implements IMService.IMsgReceivedListener{

	private ImageView mIvRevolve,mIvBack,mStartVideo,mIvLook;
	private TimerView mTimer;
	private TextView mVideoState,mVideoName;
	private Dialog mProgressDialog;
	private ObjectAnimator mRotateAnim;
	/**
	 * isLook turns true only on the "video record look" reply and false only on "video record
	 * lookoff"; isRun also starts false by default.
	 */
	private boolean isRun,isLook = false;  // 是否启动录像
	private boolean isReceiverOn;  // 画面广播是否已注册
	/**
	 * Filled by updateFps, newest row first; the UPDATE_FPS case reads only index 0.
	 */
	private ArrayList<MessageTable> mDatas = new ArrayList<MessageTable>();
	private ImageView mVideoFps;
	private RelativeLayout mVideoLogo;
	private IMService mImService;
	protected ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * The pending reply timeout: replaced on every command and cancelled as soon as any reply
	 * arrives.
	 */
	private OverTimeTask mOverTask;
	/**
	 * One timer thread for all timeouts, created in onCreate and cancelled in onDestroy.
	 */
	private Timer mImTimer;
	public static final int ERROR_IM_VIDEO = 201;
	public static final int UPDATE_FPS = 202;
	
	// 跟Handler相关的代码----------------------------------------------------
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ERROR_IM_VIDEO:
					mProgressDialog.dismiss();
					Toast.makeText(VideoActivity.this, "网络繁忙或录音笔已离线", Toast.LENGTH_SHORT).show();
					break;
				case UPDATE_FPS:
					MessageTable msgTable = mDatas.get(0);
					 String url = "file://" + msgTable.getUuid();
					 imageLoader.displayImage(url, mVideoFps, options);
					 mVideoFps.setVisibility(View.VISIBLE);
					 mVideoLogo.setVisibility(View.GONE);
					break;
				}
			}
		};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mImTimer = new Timer();
        //初始化配置
        if(imageLoader == null){
       	 imageLoader = ImageLoader.getInstance();
        }
        
        // Missing or failed images fall back to the message icon, and loaded frames are cached in
        // memory.
        options = new DisplayImageOptions.Builder()
				   .showImageForEmptyUri(R.drawable.message_item_icon)
				   .showImageOnFail(R.drawable.message_item_icon)
				   .cacheInMemory(true)
				   .build();
        mImService = IMService.getInstance();
        if(mImService == null){
       	 Intent intent = new Intent(VideoActivity.this,IMService.class);
            startService(intent);
        } else {
            // A service started here exists only later; the first tap then takes it up.
            mImService.setIMsgReceivedListener(this);
        }
        initView();
        initDialog();
        initAnimation();
        initEvent();
        
        // A "Videoing:name:seconds" extra passed by another screen restores a recording that is
        // already running.
        String imMsg = getIntent().getStringExtra("RECORD_MSG");
        if(imMsg != null){
        	dealVideoing(imMsg);
        }
    }
	@Override
	protected void onResume() {
		super.onResume();
	}
    
   private void initView() {   
    	mIvRevolve = (ImageView) findViewById(R.id.iv_video_revolve);
    	mIvBack  = (ImageView) findViewById(R.id.iv_video_back);
    	mTimer = (TimerView) findViewById(R.id.tv_video_time);
    	mVideoState = (TextView) findViewById(R.id.tv_video_state);
    	mStartVideo = (ImageView) findViewById(R.id.iv_video_start);
    	mVideoName = (TextView) findViewById(R.id.tv_video_name);
    	mIvLook = (ImageView) findViewById(R.id.iv_look);
    	mVideoFps = (ImageView) findViewById(R.id.iv_video_fps);
    	mVideoLogo = (RelativeLayout) findViewById(R.id.rl_video_logo);
	}
	
	private void initDialog() {
		mProgressDialog = new Dialog(this, R.style.progress_dialog);
		mProgressDialog.setContentView(R.layout.progress_dialog);
		mProgressDialog.setCancelable(true);
		mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) mProgressDialog.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("加载中...");
	}

	private void initAnimation() {
		// One full turn every 1500 ms, repeated until it is cancelled on stop or destroy.
		mRotateAnim = ObjectAnimator.ofFloat(mIvRevolve, "rotation", 0f, 360f);
		mRotateAnim.setDuration(1500);
		mRotateAnim.setRepeatCount(ValueAnimator.INFINITE);// 重复次数
		mRotateAnim.setRepeatMode(ValueAnimator.RESTART);// 循环模式
		LinearInterpolator lir = new LinearInterpolator();// 动画插值器（匀速）
		mRotateAnim.setInterpolator(lir);
	}

	private void initEvent() {
		mIvBack.setOnClickListener(mListener);
		mStartVideo.setOnClickListener(mListener);
		mIvLook.setOnClickListener(mListener);
	}
	
	private ViewClickExtra mListener = new ViewClickExtra(){
		@Override
		public void onClick(View view) {
			super.onClick(view);
			if (mImService == null) {
				mImService = IMService.getInstance();
				mImService.setIMsgReceivedListener(VideoActivity.this);
			}
			switch (view.getId()) {
			case R.id.iv_video_back:
				VideoActivity.this.onBackPressed();
				break;
				
			case R.id.iv_video_start:
				videoOperate();
				break;
				
			case R.id.iv_look:
				toggleLook();
				break;
			}
		}
	};

	// 录像操作
	private void videoOperate() {
		Log.i("ysan", "点击了查看");
		// The command depends on isRun, which only a reply or dealVideoing changes, so repeated
		// taps before a reply send the same command again.
		if(!isRun){
			mImService.sendMessage("video record start");
			Log.i("ysan", "发送消息 = video record start");
			mProgressDialog.show();
		}else{
			mImService.sendMessage("video record stop");
			Log.i("ysan", "发送消息 = video record stop");
			mProgressDialog.show();
		}
		// Each click schedules a new 10 s timeout and cancels the one before it.
		if(mOverTask != null){
			mOverTask.cancel();
		}
		mOverTask = new OverTimeTask();
		mImTimer.schedule(mOverTask, 10*1000);
	}
	
	/**
	 * 开启或关闭查看视频     点击响应顺序:onClick — toggleLook —onMsgReceived — 隐藏 dialog
	 */
	protected void toggleLook() {
		if(isLook){
			mImService.sendMessage("video record lookoff");
			Log.i("ysan", "发送消息 = video record lookoff");
			// The receiver goes off at once, before the lookoff reply. isReceiverOn guards against
			// unregistering twice, which would throw.
			if(isReceiverOn){
				unregisterReceiver(mBroadcastReceiver);
				isReceiverOn = false;
			}
			mProgressDialog.show();
		}else{
			mImService.sendMessage("video record look");
			Log.i("ysan", "发送消息 = video record look");
			// Frames arrive as "com.jc.msg" broadcasts. The receiver is registered before the
			// reply, while isLook flips only when the reply comes.
			IntentFilter intentFiler = new IntentFilter();
	    	intentFiler.addAction("com.jc.msg");
			registerReceiver(mBroadcastReceiver,intentFiler);
			isReceiverOn = true;
			mProgressDialog.show();
		}
		if(mOverTask != null){
			mOverTask.cancel();
		}
		mOverTask = new OverTimeTask();
		mImTimer.schedule(mOverTask, 10*1000);
	}
	
	 /**
	  * 接收到消息以后的回调执行响应
	  */
		@Override
		public void onMsgReceived(String msgrcv) {
			Log.i("ysan", "收到的消息 == "+msgrcv);
		    // Any reply counts as an answer: the dialog closes and the timeout is cancelled before
		    // the content is checked, even for messages matched by no branch below.
		    mProgressDialog.dismiss();
		    if(mOverTask != null){
		    	mOverTask.cancel();
		    }
			if (msgrcv.startsWith("videoName")){
				// For a reply like "videoName:clip.mp4", s[1] becomes the shown name. A timer that
				// is already running is reset first, so the count starts again from zero.
				String[] s = msgrcv.split(":");
				if(isRun){
					mTimer.reset();
				}
				mTimer.start();
				isRun = true;
				mRotateAnim.start(); 
				mVideoState.setText("正在录像");
				mVideoName.setText(s[1]); 
				mStartVideo.setImageResource(R.drawable.video_complete);
				mIvLook.setVisibility(View.VISIBLE);
			}else if(msgrcv.equals("video record stop")){
				// Stop comes before reset, so the display returns to zero only after counting has
				// halted.
				mTimer.stop();
				isRun = false;
				mRotateAnim.cancel();
				mVideoState.setText("录像完成");
				mTimer.reset();
				mStartVideo.setImageResource(R.drawable.video_start);
				mIvLook.setVisibility(View.GONE);
			}else if (msgrcv.equals("device is usb")) {
				Toast.makeText(this, "机器在usb状态，请勿操作", Toast.LENGTH_SHORT).show();
			}else if(msgrcv.equals("device record key up")){
				Toast.makeText(this, "机器录音按键锁定，请勿操作", Toast.LENGTH_SHORT).show();
			}else if(msgrcv.startsWith("Videoing")){
				dealVideoing(msgrcv);
			}else if(msgrcv.startsWith("Recording")){
				
				 //跳转到录音页面，提示设备正在录音
				  Intent intent = new Intent(VideoActivity.this, RecordActivity.class);
				  intent.putExtra("VIDEO_MSG", msgrcv);
			      startActivity(intent);
				  VideoActivity.this.finish();
			}else if(msgrcv.equals("video record look")){
				mIvLook.setImageResource(R.drawable.close_look);
				isLook = true;
			}else if(msgrcv.equals("video record lookoff")){
				mIvLook.setImageResource(R.drawable.open_look);
				mVideoLogo.setVisibility(View.VISIBLE);
				mVideoFps.setVisibility(View.GONE);
				isLook = false;
			}
		}

/**   deal with the msg Videoing
*   result:
* "Videoing:test/video0011.mp4:1000" 
* 设备正在录像/录音
*/
	 private void dealVideoing(String msgrcv) {
		 // For "Videoing:test/video0011.mp4:1000", s[1] is "test/video0011.mp4" and s[2] is 1000,
		 // which becomes 1000 * 1000 = 1000000 for setCurtime.
		 String[] s = msgrcv.split(":");
		 mVideoName.setText(s[1]);
		 mTimer.setCurtime(Integer.parseInt(s[2])*1000);
		 mTimer.start();
		 mRotateAnim.start();
		 isRun = true;
		 mVideoState.setText("正在录像");
		 mStartVideo.setImageResource(R.drawable.video_complete);
	}
	 
	 private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		// Only the frame action registered in toggleLook triggers a reload.
	    		if(intent.getAction().equals("com.jc.msg")){	 
	    			updateFps();
	    		}
	    	}
		};
	

	protected void updateFps() {
		 // Rebuilds the list from scratch on each broadcast. It runs on the main thread, because
		 // the receiver was registered without a handler.
		 mDatas.clear();
         //查询目录数据
          Cursor cursor = Connector.getDatabase().rawQuery("select * from MessageTable order by data desc",null);
          // When there are no rows, nothing is posted and the current preview stays. The cursor is
          // closed in both cases.
          if (cursor != null && cursor.getCount() > 0) {  
             while (cursor.moveToNext()) {
            	 MessageTable msgTable = new MessageTable();
            	 String time = cursor.getString(cursor.getColumnIndex("data"));
                 String path = cursor.getString(cursor.getColumnIndex("uuid"));
                 Log.i("AVProgress", "图片保存地址=="+path);
                 int read = cursor.getInt(cursor.getColumnIndex("isread"));
                 msgTable.setData(time);
                 msgTable.setUuid(path);
                 msgTable.setIsread(read);
                 mDatas.add(msgTable);
             }
             mHandler.sendEmptyMessage(UPDATE_FPS);
          }
          if (cursor != null) {
             cursor.close();
          }
	}
	
	 /**
	  * Adds 0.5 before truncating so the result rounds to the nearest pixel: 3 dp at density 1.5
	  * gives 4.5 + 0.5 = 5.0, cast to 5.
	  */
	 private int dp2px(float dpValue) {
			final float scale = getResources().getDisplayMetrics().density;
			return (int) (dpValue * scale + 0.5f);
	 }
	 
	 @Override
	 public void onBackPressed() {
		 // The timer view is stopped before the default back handling leaves the screen.
		 mTimer.stop();
		super.onBackPressed();
	}
	 
	@Override
	protected void onDestroy() {
		mRotateAnim.cancel();
		// The pending task and its timer thread are cancelled, so no timeout fires after the
		// screen is gone.
		if(mImTimer != null){
			if(mOverTask != null){
				mOverTask.cancel();
				mOverTask = null;
			}
			mImTimer.cancel();
			mImTimer = null;
		}
		// Unregisters only while the receiver registered in toggleLook is on.
		if(isReceiverOn){
			unregisterReceiver(mBroadcastReceiver);
		}
		
		// Cleanup runs on a new thread, which keeps database and file deletion off the main
		// thread.
		new Thread(){
			@Override
			public void run() {
				//删除数据库图片list 数据
	            DataSupport.deleteAll(MessageTable.class);
				//删除图片缓存文件夹
	            boolean b = deleteFilesInDir(new File(Constant.ORG_IMG_CACHE_DIR));
	            Log.i("ysan", "删除结果 = " + b);
			}
		}.start();
		super.onDestroy();
	}
	
	/**
	 * Empties dir but keeps it. A missing dir counts as success; a null dir, or a path that is a
	 * plain file, returns false; the first failed deletion stops the loop and returns false.
	 */
	private boolean deleteFilesInDir(File dir) {
		boolean b = false;
		if (null == dir)
			return b;
		if (!dir.exists()) {
			b = true;
		} else if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null && files.length != 0) {
				for (File file : files) {
					if (file.isFile()) {
						b = deleteFile(file);
						if (!b) {
							return b;
						}
					} else if (file.isDirectory()) {
						b = deleteDir(file);
						if (!b) {
							return b;
						}
					}
				}
			}
			b = true;
		}
		return b;
	}
	
	/**
	 * A missing file counts as deleted, while an existing directory returns false without being
	 * touched.
	 */
	private boolean deleteFile(File file) {
		boolean b = false;
		if (null == file)
			return b;
		
		if (!file.exists()) {
			b = true;
		} else if (file.isFile()) {
			b = file.delete();
		}
		return b;
	}
	
	/**
	 * Deletes contents depth-first and then the directory itself, since File.delete removes only
	 * empty directories. The result is the outcome of that final delete.
	 */
	private boolean deleteDir(File dir) {
		boolean b = false;
		if (null == dir)
			return b;
		if (!dir.exists()) {
			b = true;
		} else if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null && files.length != 0) {
				for (File file : files) {
					if (file.isFile()) {
						b = deleteFile(file);
						if (!b) {
							return b;
						}
					} else if (file.isDirectory()) {
						b = deleteDir(file);
						if (!b) {
							return b;
						}
					}
				}
			}
			b = dir.delete();
		}
		return b;
	}
   /**
    * Runs on the timer thread, so it only posts ERROR_IM_VIDEO and leaves the dialog and toast to
    * the handler.
    */
   class OverTimeTask extends TimerTask {
		
		@Override
		public void run() {
			mHandler.sendEmptyMessage(ERROR_IM_VIDEO);
		}
	}
}
