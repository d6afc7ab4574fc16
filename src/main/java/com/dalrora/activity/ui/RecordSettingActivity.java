/*
 * Lets the user choose a recording format (PCM, NR, HP, SP, LP) by sending a command through
 * IMService and waiting for its reply. A tap sends "record type X", shows the progress dialog and
 * schedules a ten-second OverTimeTask. onMsgReceived takes the reply, cancels the task, moves the
 * check mark and saves the choice under "recordformatter". If no reply comes, the task posts
 * ERROR_IM_SETTING to mHandler, which closes the dialog and shows a toast on the main thread.
 */
package com.dalrora.activity.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.service.IMService;
import com.dalrora.util.ViewClickExtra;
import com.tencent.mm.sdk.platformtools.Log;

import java.util.Timer;
import java.util.TimerTask;

/***
 * 设置音频格式的设置界面
 */
public class RecordSettingActivity extends BaseActivity implements IMService.IMsgReceivedListener {
	private RelativeLayout mRlPcm, mRlHp, mRlSp, mRlLp, mRlNr;
	/**
	 * mLastSelecter is the image now showing the check mark, so the next confirmed choice can
	 * clear it.
	 */
	private ImageView mIvPcm, mIvHp, mIvSp, mIvLp, mIvNr, mLastSelecter;
	private ImageView mIvBack;
	/**
	 * One timer runs all timeouts and is cancelled in onDestroy.
	 */
	private Timer mImTimer;
	private Dialog mProgressDialog;
	private IMService mImService;
	public final static int ERROR_IM_SETTING = 109;
	/**
	 * At most one pending timeout; each new tap cancels the previous one.
	 */
	private OverTimeTask mOverTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_setting);
		 // Uses the running service if there is one, otherwise starts it and registers the
		 // listener later.
		 mImService = IMService.getInstance();
		 if (mImService == null) {
			 Intent serviceIntent = new Intent(this, IMService.class);
			 startService(serviceIntent);
		 } else {
			 mImService.setIMsgReceivedListener(this);
		 }
		 mImTimer = new Timer();
		initView();
		initDialog();
		initEvent();
		
		// 根据已保存的录音格式显示选中项
		String settingString = RmApplication.getSettingString("recordformatter");
		// With nothing saved PCM is shown as checked; an unknown saved value checks nothing and
		// leaves mLastSelecter null.
		if (settingString == null) {
			mIvPcm.setImageResource(R.drawable.isselected);
			mLastSelecter=mIvPcm;
		} else {
			if (settingString.equals("pcm")) {
				mIvPcm.setImageResource(R.drawable.isselected);
				mLastSelecter=mIvPcm;
			} else if (settingString.equals("nr")) {
				mIvNr.setImageResource(R.drawable.isselected);
				mLastSelecter=mIvNr;
			}else if (settingString.equals("sp")) {
				mIvSp.setImageResource(R.drawable.isselected);
				mLastSelecter=mIvSp;
			}else if (settingString.equals("lp")) {
				mIvLp.setImageResource(R.drawable.isselected);
				mLastSelecter=mIvLp;
			}else if (settingString.equals("hp")) {
				mIvHp.setImageResource(R.drawable.isselected);
				mLastSelecter=mIvHp;
			}
		}
	}

	@Override
	protected void onResume() {
		// Registers again on every resume, since the service may have been started or replaced
		// meanwhile.
		mImService = IMService.getInstance();
		if (mImService == null) {
			Log.i("RecordSetting", "重启IMService");
			Intent ImIntent = new Intent(this, IMService.class);
			startService(ImIntent);
			mImService = IMService.getInstance();
		}
		// A service started here exists only later; the first tap then takes it up.
		if (mImService != null) {
			mImService.setIMsgReceivedListener(this);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer drops a pending timeout so it cannot post after the activity is
		// gone.
		mImTimer.cancel();
		super.onDestroy();
	}

	private void initEvent() {
		mIvBack.setOnClickListener(mListener);
		mRlHp.setOnClickListener(mListener);
		mRlLp.setOnClickListener(mListener);
		mRlNr.setOnClickListener(mListener);
		mRlPcm.setOnClickListener(mListener);
		mRlSp.setOnClickListener(mListener);
	}

	private void initView() {
		mIvBack = (ImageView) findViewById(R.id.iv_recordset_back);
		mRlPcm = (RelativeLayout) findViewById(R.id.rl_pcm);
		mRlHp = (RelativeLayout) findViewById(R.id.rl_hp);
		mRlSp = (RelativeLayout) findViewById(R.id.rl_sp);
		mRlLp = (RelativeLayout) findViewById(R.id.rl_lp);
		mRlNr = (RelativeLayout) findViewById(R.id.rl_nr);

		mIvPcm = (ImageView) findViewById(R.id.iv_pcm);
		mIvHp = (ImageView) findViewById(R.id.iv_hp);
		mIvSp = (ImageView) findViewById(R.id.iv_sp);
		mIvLp = (ImageView) findViewById(R.id.iv_lp);
		mIvNr = (ImageView) findViewById(R.id.iv_nr);
	}

	private void initDialog() {
		mProgressDialog = new Dialog(this, R.style.progress_dialog);
		mProgressDialog.setContentView(R.layout.progress_dialog);
		mProgressDialog.setCancelable(true);
		mProgressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) mProgressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("设置中...");
	}

	private ViewClickExtra mListener = new ViewClickExtra() {
		@Override
		public void onClick(View v) {
			super.onClick(v);
			// Picks up a service that was only starting when onCreate or onResume ran.
			if (mImService == null) {
				mImService = IMService.getInstance();
				mImService.setIMsgReceivedListener(RecordSettingActivity.this);
			}
			// Each tap restarts the window: taps at 0 s and 4 s give one timeout at 14 s.
			if (mOverTask != null) {
				mOverTask.cancel();
			}
			mOverTask = new OverTimeTask();
			mImTimer.schedule(mOverTask, 10000);
			switch (v.getId()) {
			case R.id.iv_recordset_back:
				RecordSettingActivity.this.onBackPressed();
				break;
			case R.id.rl_pcm:
				mImService.sendMessage("record type PCM");
				mProgressDialog.show();
				break;
			case R.id.rl_nr:
				mImService.sendMessage("record type NR");
				mProgressDialog.show();
				break;
			case R.id.rl_hp:
				mImService.sendMessage("record type HP");
				mProgressDialog.show();
				break;
			case R.id.rl_sp:
				mImService.sendMessage("record type SP");
				mProgressDialog.show();
				break;
			case R.id.rl_lp:
				mImService.sendMessage("record type LP");
				mProgressDialog.show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The timeout runs on the timer thread; this handler belongs to the thread that created the
	 * activity, so dialog and toast work happens there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR_IM_SETTING:
				mProgressDialog.dismiss();
				Toast.makeText(RecordSettingActivity.this, "网络繁忙或录音笔已离线", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onMsgReceived(String msgrcv) {
		// Any reply closes the dialog and cancels the timeout, even one whose value matches none
		// of the formats.
		mProgressDialog.dismiss();
		if (mOverTask != null) {
			mOverTask.cancel();
		}
		// The value is the text after the first ':'; PCM and HP must match exactly, while NR, SP
		// and LP match by prefix, e.g. "x:NR2" selects NR.
		String[] split = msgrcv.split(":");
		if (split[1].equals("PCM")) {
			mIvPcm.setImageResource(R.drawable.isselected);
			// The old mark is cleared only when a different format is chosen.
			if (mLastSelecter != null && mLastSelecter != mIvPcm) {
			mLastSelecter.setImageResource(R.drawable.isnull);
		}
		mLastSelecter=mIvPcm;
			// Saved so that onCreate shows this choice next time.
			RmApplication.setSettingString("recordformatter", "pcm");
			Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
		} else if (split[1].startsWith("NR")) {
			mIvNr.setImageResource(R.drawable.isselected);
			if (mLastSelecter != null && mLastSelecter != mIvNr) {
				mLastSelecter.setImageResource(R.drawable.isnull);
			}
			mLastSelecter=mIvNr;
			RmApplication.setSettingString("recordformatter", "nr");
			Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
		} else if (split[1].startsWith("SP")) {
			mIvSp.setImageResource(R.drawable.isselected);
			if (mLastSelecter != null && mLastSelecter != mIvSp) {
				mLastSelecter.setImageResource(R.drawable.isnull);
			}
			mLastSelecter=mIvSp;
			RmApplication.setSettingString("recordformatter", "sp");
			Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
		} else if (split[1].startsWith("LP")) {
			mIvLp.setImageResource(R.drawable.isselected);
			if (mLastSelecter != null && mLastSelecter != mIvLp) {
				mLastSelecter.setImageResource(R.drawable.isnull);
			}
			mLastSelecter=mIvLp;
			RmApplication.setSettingString("recordformatter", "lp");
			Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
		} else	if (split[1].equals("HP")) {
			mIvHp.setImageResource(R.drawable.isselected);
			if (mLastSelecter != null && mLastSelecter != mIvHp) {
				mLastSelecter.setImageResource(R.drawable.isnull);
			}
			mLastSelecter=mIvHp;
			RmApplication.setSettingString("recordformatter", "hp");
			Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Runs on the timer thread and only posts a message, leaving all view work to mHandler.
	 */
	class OverTimeTask extends TimerTask {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(ERROR_IM_SETTING);
		}

	}
}
