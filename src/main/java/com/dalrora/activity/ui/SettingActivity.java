/*
 * Settings screen that switches location reporting on or off, clears the app's saved media under
 * AppConfig.BASE_URL + "/reeman", checks for updates, opens the introduction screen, asks the
 * robot for its location and logs the user out. Click handlers attached in addLisener drive every
 * action. A confirmed purge goes to the handler, which shows a wait dialog and starts
 * deleteFolderFile on worker threads; those threads post back to the same handler to dismiss the
 * dialog. IMService is reached through its static instance, and each call is skipped when that
 * instance is null.
 */
package com.dalrora.activity.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.data.AppConfig;
import com.dalrora.fragment.LoaderNewActivity;
import com.dalrora.service.IMService;
import com.dalrora.update.UpdateManager;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MyLog;
import com.dalrora.util.MyToastView;
import com.dalrora.util.SharedPer;
import com.dalrora.view.RippleTextView;
import com.dalrora.view.SwipeBackActivity;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import java.io.File;

public class SettingActivity extends SwipeBackActivity {
	private RippleTextView setRobotLocation;
	RippleTextView lay_set_check;
	RippleTextView lay_set_exit;
	private ToggleButton togg_gps;
	private TextView tv_check_code;
	private RippleTextView set_version_code;
	private RippleTextView set_function_del;
	private RippleTextView set_function_introduce;
	/**
	 * Mode codes passed to IMService.onInitLBS when the GPS toggle changes: 0 turns location on
	 * and 1 turns it off.
	 */
	public static final int MAP_ON = 0;
	public static final int MAP_OFF = 1;
	/**
	 * Message codes for handler. DELET_START begins the purge on the UI thread, and DELE_FILE_ALL
	 * is posted from worker threads to dismiss the wait dialog.
	 */
	private static final int DELET_START = 0;
	private static final int DELE_FILE_ALL = 1;
	/**
	 * For the no-update and new-version actions it shows a toast saying the app is already
	 * current; any other action it receives, including the show-update-dialog one, produces
	 * nothing here.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.action.no_update")
					|| action.equals("com.action.new_version")) {
				MyToastView.getInstance().Toast(SettingActivity.this, "当前为最新版本");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Views must be looked up before addLisener attaches listeners, otherwise the fields it
		// uses would still be null.
		initView();
		initReceiver();
		addLisener();
	}

	/**
	 * This registration is paired with unregisterReceiver in onDestroy.
	 */
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.action.no_update");
		filter.addAction("com.action.new_version");
		filter.addAction("com.dalrora.showupdatedialog");
		registerReceiver(receiver, filter);
	}

	private void initView() {
		togg_gps = (ToggleButton) findViewById(R.id.togg_gps);
		// The toggle starts from the persisted GPS flag, so it matches the value saved by the last
		// click.
		boolean isopen = SharedPer.isGps();
		togg_gps.setChecked(isopen);

		String versionName = RmApplication.getInstance().getVersionName();
		tv_check_code = (TextView) findViewById(R.id.tv_check_code);
		tv_check_code.setText("检查更新    " + versionName);
		set_version_code = (RippleTextView) findViewById(R.id.set_version_code);
		set_function_introduce = (RippleTextView) findViewById(R.id.set_function_introduce);
		lay_set_exit = (RippleTextView) findViewById(R.id.set_exit);
		set_function_del = (RippleTextView) findViewById(R.id.set_function_del);
		setRobotLocation= (RippleTextView) findViewById(R.id.set_robot_location);
	}

	private void addLisener() {
		togg_gps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pattern {200, 200} waits 200 ms and then vibrates for 200 ms; repeat index
				// -1 plays it once.
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

				long[] pattern = { 200, 200 };
				vibrator.vibrate(pattern, -1);
				// The toggle has already flipped when onClick runs, so checked means the user just
				// turned GPS on. The flag is saved before IMService is told, so the choice is kept
				// even when no service instance exists.
				if (togg_gps.isChecked()) {
					MyLog.i("map", "点击打开======================");
					SharedPer.setGps(true);
					if (IMService.getInstance() != null)
						IMService.getInstance().onInitLBS(MAP_ON);
				} else {
					SharedPer.setGps(false);
					MyLog.i("map", "点击关闭=====================");
					if (IMService.getInstance() != null)
						IMService.getInstance().onInitLBS(MAP_OFF);
				}
			}
		});
		set_function_del.setOnChangeListener(new RippleTextView.OnChangeListener() {

			@Override
			public void onChange() {
				int screenWidth = RmApplication.getInstance().getWidthPixels();
				int screenHeight = RmApplication.getInstance().getHeiPixels();
				final Dialog alert = new Dialog(SettingActivity.this,
						R.style.MyDialog);
				View v = View.inflate(SettingActivity.this,
						R.layout.reward_del_dialog, null);
				alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

				alert.setContentView(v);
				// The purge dialog closes on an outside tap or Back, unlike the exit dialog below.
				alert.setCanceledOnTouchOutside(true);
				alert.setCancelable(true);
				alert.show();

				Button btn_rec_dialog_yes = (Button) v
						.findViewById(R.id.btn_diglog_ok);
				btn_rec_dialog_yes.setText("确定");
				Button btn_rec_dialog_no = (Button) v
						.findViewById(R.id.btn_diglog_cancel);
				TextView text_error_dialog_message = (TextView) v
						.findViewById(R.id.text_error_dialog_message);
				text_error_dialog_message.setText("是否删除软件保存的图片/视屏/语音文件?");
				btn_rec_dialog_yes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
						// The purge goes through handler, so the folder check and the wait dialog
						// run on the UI thread after this dialog has closed.
						handler.sendEmptyMessage(DELET_START);
					}

				});

				btn_rec_dialog_no.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}

				});
			}

		});
		set_version_code.setOnChangeListener(new RippleTextView.OnChangeListener() {

			@Override
			public void onChange() {
				UpdateManager updateManager = new UpdateManager(
						SettingActivity.this);
				updateManager.checkUpdate();
			}
		});
		set_function_introduce.setOnChangeListener(new RippleTextView.OnChangeListener() {

			@Override
			public void onChange() {
				Intent loader = new Intent();
				loader.setClass(SettingActivity.this, LoaderNewActivity.class);
				startActivity(loader);
			}
		});
		lay_set_exit.setOnChangeListener(new RippleTextView.OnChangeListener() {

			@Override
			public void onChange() {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Waits 500 ms, then vibrates for 200 ms, once.
				long[] pattern = { 500, 200 };
				vibrator.vibrate(pattern, -1);
				final Dialog alert = new Dialog(SettingActivity.this,
						R.style.MyDialog);
				View v = View.inflate(SettingActivity.this,
						R.layout.reward_del_dialog, null);
				alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

				alert.setContentView(v);
				// The exit dialog ignores outside taps and the Back key, so only its two buttons
				// close it.
				alert.setCanceledOnTouchOutside(false);
				alert.setCancelable(false);
				alert.show();

				Button btn_rec_dialog_yes = (Button) v
						.findViewById(R.id.btn_diglog_ok);
				btn_rec_dialog_yes.setText("退出");

				Button btn_rec_dialog_no = (Button) v
						.findViewById(R.id.btn_diglog_cancel);

				TextView text_error_dialog_message = (TextView) v
						.findViewById(R.id.text_error_dialog_message);
				text_error_dialog_message.setText("确定退出软件?");

				btn_rec_dialog_yes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Logout runs asynchronously and both results are ignored, so the local
						// teardown below goes ahead without waiting for it.
						TIMManager.getInstance().logout(new TIMCallBack() {

							@Override
							public void onSuccess() {
							}

							@Override
							public void onError(int code, String desc) {
							}
						});
						alert.dismiss();
						// An empty password has length 0, which fails SplashActivity's
						// more-than-four-characters test, so the next launch skips auto-login.
						RmApplication.getInstance().setPassword("");
						RmApplication.getInstance().removeUserData();
						ActivityCollector.finishAll();
						if (IMService.getInstance() != null)
							IMService.getInstance().stopSelf();
						finish();
					}

				});

				btn_rec_dialog_no.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}

				});
			}

		});
		setRobotLocation.setOnChangeListener(new RippleTextView.OnChangeListener() {
			
			@Override
			public void onChange() {
				MyLog.i("AVProgress", "发送定位请求：robot_location_remind");
				// With no service instance, the tap does nothing beyond this log line.
				if (IMService.getInstance() != null)
					IMService.getInstance().sendMessage("robot_location_remind");
			}
		});
		
	}

	/**
	 * The handler is built on the UI thread, so handleMessage runs there and can use
	 * waitDialogUtil even when deleteFolderFile posts from worker threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELE_FILE_ALL:
				waitDialogUtil.dismiss();
				break;
			// If the folder does not exist, nothing happens, and the wait dialog is never shown.
			case DELET_START:

				String fileDir = AppConfig.BASE_URL + "/reeman";
				File file = new File(fileDir);
				if (file.exists()) {
					waitDialogUtil.show("删除中...");
					deleteFolderFile(fileDir, true);
					MyLog.i("main", "==============================");
				}
				break;
			}
		}

	};

	/**
	 * Deletes everything under filePath. When deleteThisPath is true it also removes the path
	 * itself: a file always, a directory only if it lists no entries at that moment. Each call,
	 * including the nested call made for every child, starts its own thread and posts
	 * DELE_FILE_ALL when it finishes or fails. For example, a folder holding two files starts
	 * three threads and posts three messages.
	 */
	public void deleteFolderFile(final String filePath,
			final boolean deleteThisPath) {

		new Thread() {
			@Override
			public void run() {
				try {
					File file = new File(filePath);
					if (file.isDirectory()) {
						// listFiles returns null for a directory that cannot be read; the
						// resulting exception lands in the catch block, which still posts
						// DELE_FILE_ALL.
						File[] files = file.listFiles();
						for (int i = 0; i < files.length; i++) {
							deleteFolderFile(files[i].getAbsolutePath(), true);
						}
					}
					if (deleteThisPath) {
						if (!file.isDirectory()) {
							file.delete();
						} else {
							if (file.listFiles().length == 0) {
								file.delete();
							}
						}
					}
					handler.sendEmptyMessage(DELE_FILE_ALL);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(DELE_FILE_ALL);
				}
			}
		}.start();
	}

	/**
	 * It takes a View, so it can act as a layout click handler; the return animation plays as the
	 * screen closes.
	 */
	public void fini(View v) {

		finish();
		overridePendingTransition(R.anim.return_in, R.anim.return_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The wait dialog is dismissed so it does not outlive the window, and the receiver
		// registered in onCreate is released.
		waitDialogUtil.dismiss();
		unregisterReceiver(receiver);
		ActivityCollector.removeActivity(this);
	}

}
