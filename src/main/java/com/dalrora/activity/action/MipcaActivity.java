/*
 * Scans a device's binding QR code with the camera and, when the device has no users yet, makes
 * the signed-in user its admin. onResume and the surface callbacks open the camera and create the
 * decode handler, and a dialog's OK button restarts the preview after a rejected scan.
 * handleDecode starts a chain for text that begins with "dalrora": fetch the user's device list,
 * check the device's users on a worker thread, unbind the device on the server, send "unbind:" to
 * the device, post the admin binding, send "onbindadmin:", and finally open QueryActivity. A
 * second path starts from the "com.jc.ok_bind" broadcast: it sends "onbinduser:" and re-checks the
 * login before opening QueryActivity. mDid and nickname are the state these steps share, and
 * several failure points show a dialog or toast instead of going on.
 */
package com.dalrora.activity.action;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.view.ViewfinderView;
import com.mul.QavsdkControl;
import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.SDKHelper;
import com.dalrora.activity.BaseActivity;
import com.dalrora.entity.DeviceInfo;
import com.dalrora.entity.FriendBean;
import com.dalrora.http.HttpProcessor;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MD5;
import com.dalrora.util.MyLog;
import com.dalrora.util.VibrateHelp;
import com.dalrora.util.ViewClickExtra;
import com.dalrora.util.VoiceHelp;
import com.tencent.TIMCallBack;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.TIMValueCallBack;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity opens the camera and scans the binding QR code of a device.
 * It draws a viewfinder to help the user place the barcode correctly.
 */
public class MipcaActivity extends BaseActivity implements
		SurfaceHolder.Callback {

	private static final String TAG = MipcaActivity.class.getSimpleName();

	/**
	 * Decode handler that drives preview and decoding; created by initCamera and set back to null
	 * in onPause so the next resume builds a fresh one.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
	 * the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Both this and characterSet are reset to null on every resume and passed as they stand to the
	 * CaptureActivityHandler constructor.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Set in onResume: false when the ringer is silent or vibrate, which also stops initBeepSound
	 * from building the player.
	 */
	private boolean playBeep;
	/**
	 * Left and right volume applied to the beep player, as a fraction of the stream volume.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;

	private TextView text;
	private TextView tv_restart;

	/**
	 * Set to the scanned device id once binding goes ahead; doBackRequest sends it as the nickname
	 * and sendCode stores it as the child name.
	 */
	String nickname;
	/**
	 * Device id cut from the QR text; read by the user check, the unbind request and the admin
	 * binding.
	 */
	private String mDid;
	/**
	 * Error code from the AV context start broadcast; any nonzero value closes the scanner.
	 */
	private int mLoginErrorCode = 0;

	private QavsdkControl mQavsdkControl;

	/**
	 * Rebuilt in errorLogin so the SDK can be uninitialised and initialised again.
	 */
	private SDKHelper helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_capture);

		MyLog.i("bind", "====打印的的nickname = " + nickname);

		initView();

	}

	private void initView() {
		// CameraManager must be initialised before CameraManager.get() is used in initCamera and
		// onPause.
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		text = (TextView) findViewById(R.id.result);
		hasSurface = false;
		// handleDecode reports scan activity to this timer and onDestroy shuts it down.
		inactivityTimer = new InactivityTimer(this);

		// Listens for the AV context start result and for the accept and refuse answers to a user
		// bind request; the receiver is released in onDestroy.
		registerBroadCast(mBroadcastReceiver, "com.dalrora.ACTION_START_CONTEXT_COMPLETE");
		registerBroadCast(mBroadcastReceiver, "com.jc.ok_bind");
		registerBroadCast(mBroadcastReceiver, "com.jc.no_bind");

		tv_restart = (TextView) findViewById(R.id.tv_restart);
		tv_restart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator;
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Waits 200 ms, then vibrates for 200 ms; a repeat index of -1 plays the pattern
				// once.
				long[] pattern = { 200, 200 };
				vibrator.vibrate(pattern, -1);
				text.setText("");
				// Clears the result text and asks the decode handler to restart the preview so a
				// new scan can begin.
				handler.sendEmptyMessage(R.id.restart_preview);
			}
		});
	}

	/**
	 * Public with a View parameter so it matches a click handler signature; it closes the scanner.
	 */
	public void goBack(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface already exists (for example when returning from pause), the camera opens
		// here; otherwise surfaceCreated opens it once the callback is added.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Needed for camera preview on Android releases before 3.0; later releases set the
			// type themselves.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Any ringer mode other than normal turns the beep off until the next resume.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Decoding is stopped before the camera driver closes; clearing the handler makes
		// initCamera build a new one on the next resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();


	}

	@Override
	protected void onDestroy() {
		// Releases the timer, the beep player and the broadcast receiver, and removes the activity
		// from ActivityCollector.
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		ActivityCollector.removeActivity(this);
	}

	/**
	 * Handler scan result
	 * 
	 * @param result
	 * @param barcode
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		MyLog.i("bind", "==二维码的信息 = " + result.getText().trim());
		// The timer reset and the beep and vibration come before any check, so a rejected code
		// still gives feedback.
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		String resultString = result.getText();
		if (resultString.equals("")) {
			Toast.makeText(MipcaActivity.this, "Scan failed!", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Binding needs a signed-in user name; blank text or no user only shows a toast.
			if(!TextUtils.isEmpty(resultString)&& !TextUtils.isEmpty(app.getUserName())){
				resultString = resultString.trim();
				// Bind codes carry the device id after the seven-letter prefix; for example
				// "dalrora12345" gives mDid "12345".
				if(resultString.startsWith("dalrora")){
					mDid = resultString.substring(7);
					String username = RmApplication.getInstance().getUserName();
					// Asks the server for the devices this user is already bound to; the rest of
					// the chain runs from this callback.
					OkHttpUtils.post()
							.url("http://api.example:88/tlsuser.php")
							.addParams("action","getUserDeviceList")
							.addParams("username",username)
							.build()
							.execute(new StringCallback() {
								@Override
								public void onError(Call call, Exception e, int id) {
									showResetDialog("当前网络状态不好，请稍后重试");
								}

								@Override
								public void onResponse(String response, int id) {
									Log.i("ysan","绑定的json = "+response);
									int statusCode = 0;
									try {
										JSONObject jsonObject = new JSONObject(response);
										// Status 0 means the list is usable; a missing key makes
										// getInt throw JSONException, which shows the retry
										// dialog.
										statusCode = jsonObject.getInt("statusCode");
										if(statusCode==0){
											ArrayList<DeviceInfo> infoLists = parseJson(response);
											// A match means this user already has the device, so a
											// dialog is shown and nothing further is sent.
											for (DeviceInfo deviceInfo : infoLists) {
												if(deviceInfo.getDeviceId().equals(mDid)){
													showResetDialog("该设备已经被绑定了");
													return;
												}
											}
											// The device id also serves as the nickname for the
											// later admin binding.
											nickname = mDid;
											checkDeviceUsers();
										} else {
											showResetDialog("当前网络状态不好，请稍后重试");
										}
									} catch (JSONException e) {
										e.printStackTrace();
										showResetDialog("当前网络状态不好，请稍后重试");
									}
								}
							});
					// This log runs right after the request is queued, before any response
					// arrives.
					Log.i("获取到的数据",resultString.substring(7));
				}else{
					// Text without the prefix is rejected; the dialog's OK button restarts
					// scanning.
					showResetDialog("该二维码不是绑定机器的二维码");
				}
			}else {
				showToastMessage("二维码没有包含所需要信息哦");
			}

		}
	}

	/**
	 * Turns the response's data array into DeviceInfo objects. It returns an empty list for null
	 * input, for text of five characters or fewer, or when the JSON can't be read. If an entry
	 * lacks one of the eight keys, getString throws and the entries already added are returned.
	 */
	private ArrayList<DeviceInfo> parseJson(String paramData) {
		ArrayList<DeviceInfo> infoLists = new ArrayList<DeviceInfo>();
		if (null != paramData) {
			if (5 < paramData.length()) {
				try {
					JSONObject jsonObject = new JSONObject(paramData);
					JSONArray jarray = jsonObject.getJSONArray("data");
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject son = (JSONObject) jarray.opt(i);
						String nickName = son.getString("nickname");
						String userrole = son.getString("userrole");
						String usericon = son.getString("usericon");
						String isAdmin = son.getString("admin");
						String deviceId = son.getString("deviceid");
						String childName = son.getString("child_nickname");
						String childSex = son.getString("child_sex");
						String childAge = son.getString("child_yearold");
						MyLog.i("bind", " ====deviceId="+deviceId);
						// Only device ids longer than five characters are kept: "12345" is skipped
						// and "123456" is kept. The other fields are trimmed; the id is not.
						if(deviceId.length()>5){
							DeviceInfo info = new DeviceInfo();
							info.setChildName(childName.trim());
							info.setDeviceId(deviceId);
							info.setNickName(nickName.trim());
							info.setIsAdmin(isAdmin.trim());
							info.setChildAge(childAge.trim());
							info.setChildSex(childSex.trim());
							info.setUsericon(usericon.trim());
							info.setUserrole(userrole.trim());
							infoLists.add(info);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
		}
		return infoLists;
	}

	/**
	 * Shows a message with a single OK button. Touching outside and the back key can't close it,
	 * so OK is the only way out, and OK clears the result text and restarts the preview.
	 */
	private void showResetDialog(String text){
		final Dialog alert = new Dialog(this, R.style.MyDialog);
		View recdialog = View.inflate(this, R.layout.hint_dialog_layout, null);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(recdialog);
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.show();

		Button btn_rec_dialog_yes = (Button) recdialog.findViewById(R.id.hint_dialog_ok);
		btn_rec_dialog_yes.setText("确定");
		TextView text_error_dialog_message = (TextView) recdialog.findViewById(R.id.hint_dialog_message);
		text_error_dialog_message.setText(text);

		btn_rec_dialog_yes.setOnClickListener(new ViewClickExtra() {

			@Override
			public void onClick(View v) {

				MyLog.i("bind", "======点击了解绑按钮");

				super.onClick(v);

				MipcaActivity.this.text.setText("");
				// This is how the scanner resumes after a rejected or failed bind.
				handler.sendEmptyMessage(R.id.restart_preview);

				alert.dismiss();
			}
		});

	}

	//设备已被其他用户绑定时不抢占，只有无人绑定的设备才解绑后由扫码用户绑定为管理员
	private void checkDeviceUsers() {
		// HttpProcessor calls block, so the check runs on a worker thread and the result is posted
		// back to the UI thread for the dialogs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<FriendBean> users = new ArrayList<FriendBean>();
				// Fills users with the device's current users. A nonzero return gives the retry
				// dialog, a non-empty list gives the already-bound dialog, and an empty list goes
				// on to unbindDevice.
				final int ret = HttpProcessor.doRequestFriendInfo(mDid, users);
				runOnUiThread(new Runnable() {
					public void run() {
						if (ret != 0) {
							showResetDialog("当前网络状态不好，请稍后重试");
						} else if (users.size() > 0) {
							showResetDialog("该设备已经被绑定了");
						} else {
							unbindDevice();
						}
					}
				});
			}
		}).start();
	}

	//解绑
	private void unbindDevice(){
		// Clears the server-side binding of mDid before the scanning user is bound as admin.
		String url = "http://api.example:88/tlsuser.php";
		OkHttpUtils.post()
				.url(url)
				.addParams("action","equpUnBind")
				.addParams("deviceid",mDid)
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						showResetDialog("当前网络状态不好，请稍后重试");
					}

					@Override
					public void onResponse(String response, int id) {
						Log.i("ysan","解绑返回的数据 = "+response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							int statusCode = jsonObject.getInt("statusCode");
							jsonObject.getString("statusMsg");
							// On status 0 the app's saved device id is cleared and the device gets
							// a text message of "unbind:" plus the user name.
							if(statusCode==0){
								Log.i("ysan","解绑成功");
								app.setDeviceId("");
								TIMConversation conversation = TIMManager.getInstance()
										.getConversation(TIMConversationType.C2C, mDid);
								TIMMessage timsg = new TIMMessage();
								TIMTextElem elem = new TIMTextElem();
								elem.setText("unbind:"+app.getUserName());
								timsg.addElement(elem);
								conversation.sendMessage(timsg, new TIMValueCallBack<TIMMessage>() {
									@Override
									public void onError(int code, String desc) {
										Log.i("ysan","发送失败>>> "+code+"，>>> "+desc);
									}

									@Override
									public void onSuccess(TIMMessage timMessage) {
										// The admin binding starts only after the device has
										// received the unbind message.
										nickname = mDid;
										doBackRequest(mDid,"admin");
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 *
	 * 重新初始化SDK并登录
	 *
	 */
	private void errorLogin() {

		// Rebuilds the SDK from scratch and logs in again; sendCode and sendNewCode call this when
		// a send fails with code 6013.
		helper = new SDKHelper();
		helper.unInit();
		helper.init(this);

		mQavsdkControl = new QavsdkControl(getApplicationContext());

		loginToAV();
	}

	/**
	 * Binds the current user to did with the given admin flag on a worker thread. Role "family" is
	 * stored in the app first, fixed literal child details are sent, and nickname is the device id
	 * at this point. A return of 0 sends "onbindadmin:" plus the user name to the device; anything
	 * else shows a failure toast.
	 */
	public void doBackRequest(final String did,final String admin) {


		MyLog.i("ysan", "主人绑定获得的did = " + did);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String username = app.getUserName();
				Log.i("ysan",username);
				final String userrole = "family";
				app.setUserrole(userrole);
				final int iRet = HttpProcessor.bindAdmin(username,
						did, admin, userrole, "小明", nickname, "男", "3");
				MyLog.i("ysan", "主界面绑定=========返回值 = " + iRet);
				runOnUiThread(new Runnable() {
					public void run() {
						if (iRet == 0) {
							sendCode("onbindadmin:"+username, did);
						} else {
							Toast.makeText(MipcaActivity.this, "机器绑定失败了呢！",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();

	}

	/**
	 *
	 * 登陆到腾讯云
	 *
	 */
	public void loginToAV() {
		// Starts the AV context only when both the user name and the signature are present;
		// otherwise nothing happens. A start error shows the login error dialog and closes the
		// scanner.
		if (!TextUtils.isEmpty(RmApplication.getInstance().getUserName())
				&& !TextUtils
						.isEmpty(RmApplication.getInstance().getUserSig())) {

			mQavsdkControl = new QavsdkControl(getApplicationContext());
			mQavsdkControl.startContext(this,
					app.getUserName(),
					app.getUserSig(), new TIMCallBack() {

						@Override
						public void onSuccess() {
						}

						@Override
						public void onError(int code, String desc) {
									showDialog(DIALOG_LOGIN_ERROR);
									finish();

						}
					});
		}
	}

	/**
	 * Handles the actions registered in initView. A nonzero av_error_result closes the scanner
	 * after the login error dialog. An accepted bind request sends "onbinduser:" plus the user
	 * name to the device id held in the extra of the same name. A refused one closes the scanner.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalrora.ACTION_START_CONTEXT_COMPLETE")) {
				mLoginErrorCode = intent.getIntExtra("av_error_result",
						0);
				if (mLoginErrorCode != 0) {
					showDialog(DIALOG_LOGIN_ERROR);
					finish();
				}


			} else if (action.equals("com.dalrora.ACTION_CLOSE_CONTEXT_COMPLETE")) {

			}else if(action.equals("com.jc.ok_bind")){
				showToastMessage("主人已经同意您绑定啦！");
				Bundle bundle = intent.getExtras();
				String did = bundle.getString("com.jc.ok_bind");
				sendNewCode("onbinduser:"+RmApplication.getInstance().getUserName(), did);
			}else if(action.equals("com.jc.no_bind")){
				finish();
			}
		}

	};



	/**
	 * Any exception while opening the camera is reported through the camera-permission dialog.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (Exception e) {
			MyLog.i("main","打开摄像头异常====");
			showErrorDialog();
		}

		// The handler is built at most once per resume, since onPause sets it back to null.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	/**
	 * The dialog is the full screen width and a quarter of the screen height; for example, 1080 x
	 * 1920 pixels gives 1080 x 480. Both buttons close the scanner, and the confirm button first
	 * opens this app's system details page so the permission can be granted.
	 */
	private void showErrorDialog() {
		int mWidthPixels = RmApplication.getInstance().getWidthPixels();
		int mHeightPixels = RmApplication.getInstance().getHeiPixels();
		final Dialog alert = new Dialog(this, R.style.MyDialog);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				mWidthPixels, mHeightPixels/4);
		View v = View.inflate(this, R.layout.reward_del_dialog, null);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(v, param); alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false); alert.show();
		Button btn_rec_dialog_yes = (Button) v.findViewById(R.id.btn_diglog_ok);
		btn_rec_dialog_yes.setText("前往");
		Button btn_rec_dialog_no = (Button) v.findViewById(R.id.btn_diglog_cancel);
		TextView text_title = (TextView) v.findViewById(R.id.text_error_dialog_title);
		text_title.setText("权限警告");
		TextView text_error_dialog_message = (TextView) v.findViewById(R.id.text_error_dialog_message);
		text_error_dialog_message.setText("相机权限未打开,请检查相机权限是否打开");
		btn_rec_dialog_yes.setOnClickListener(new ViewClickExtra() {
		@Override
		public void onClick(View v) {
			super.onClick(v);
			Intent intent =new Intent();
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", getPackageName(), null));
			startActivity(intent);
			alert.dismiss();
			finish();
		}
		});

		btn_rec_dialog_no.setOnClickListener(new ViewClickExtra() {

			@Override
			public void onClick(View v) {
				super.onClick(v);
				// Click vibration (40 ms) and the click sound follow the user's settings and are
				// off by default.
				boolean clickVibrate = RmApplication.getSettingBoolean("clickVibrate", false);
				if(clickVibrate){
					VibrateHelp.vSimple(MipcaActivity.this, 40);
				}
				boolean clickVoice = RmApplication.getSettingBoolean("clickVoice", false);
				if(clickVoice){
					VoiceHelp.playSound();
				}
				alert.dismiss();
				finish();
			} }); }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated instead of opening the camera directly.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * Builds the beep player once, and only when beeping is allowed, from the raw beep resource.
	 * If loading fails, mediaPlayer stays null and playBeepSoundAndVibrate skips the sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// The hardware volume keys then adjust the music stream that the beep plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Length of the vibration after each scan, in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding lets the prepared player start again on the next scan without being
			// prepared again.
			mediaPlayer.seekTo(0);
		}
	};

	/*
	 *
	 * 发送消息给机器人，成功后将did和admin标识保存在全局变量中
	 */

	public void sendCode(String content,String peer) {
		// Sends content as one text message to the device peer. On success it saves peer as the
		// device id, "admin" as the admin flag and nickname as the child name, then opens
		// QueryActivity. Empty content or an empty peer returns without sending.
		MyLog.i("ysan", "数据提交成功，发消息给机器人");
		if (content.length() == 0 || peer.length() == 0) {
			return;
		}

		String peerIdentifier = peer;
		System.out.println(": "+peerIdentifier);
		if (TextUtils.isEmpty(peerIdentifier)) {
			showToastMessage("您还没有绑定设备呢，先绑定设备吧！");
			return;
		}


		TIMConversation conversation = TIMManager.getInstance().getConversation(
				TIMConversationType.C2C, peerIdentifier);


		// The limit counts UTF-8 bytes, not characters: "onbindadmin:" plus a 10-letter ASCII name
		// is 22 bytes, while 342 Chinese characters at 3 bytes each make 1026 bytes and are
		// refused with a toast.
		int MAX_TEXT_MSG_LENGTH = 1024;
		try {
			byte[] byte_num = content.getBytes("utf8");


		if(byte_num.length > MAX_TEXT_MSG_LENGTH) {
			Toast.makeText(getBaseContext(), "消息太长，最多" + MAX_TEXT_MSG_LENGTH + "个字符", Toast.LENGTH_SHORT).show();
			return;
		}
		}catch (Exception e){
			e.printStackTrace();
			return;
		}
		TIMMessage msg = new TIMMessage();


			TIMTextElem elem = new TIMTextElem();
			elem.setText(content);

			// addElement returns 0 when the element was added; any other value drops the message.
			int ret = msg.addElement(elem);

			if(ret == 0) {
				Log.i("ysan", "ready send text msg");
			} else {
				return;
			}


		//发送消息
		conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {//发送消息回调
			@Override
			public void onError(int code, String desc) {//发送消息失败
				String errMsg = desc;
				int err_code = code;
				// Codes 85 and 6011 get readable texts. 6013 rebuilds the SDK and logs in again,
				// 6012 only prints, and every other code shows a toast with the code and text.
				if(err_code == 85) {
					errMsg = "消息太长";
				} else if(err_code == 6011) {
					errMsg = "对方账号不存在或未登陆过！";
				}


				if (err_code == 6013) {
					errorLogin();
				} else if (err_code == 6012) {
					System.out.println("网络不可用，请重连！");
				} else {
					showToastMessage("send message failed. code: " + code + " errmsg: " + errMsg);
				}
			}

			@Override
			public void onSuccess(TIMMessage msg) { //发送消息成功

				Log.e("ysan", "发消息给机器人成功啦======================");
				// Device state is saved inside the SDK callback; the screen change is posted to
				// the UI thread.
				RmApplication.getInstance().setDeviceId(peerIdentifier);
				RmApplication.getInstance().setAdmin("admin");
				RmApplication.getInstance().setChildname(nickname);

				System.out.println(": "+peerIdentifier);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						text.setText("绑定成功啦，快来体验一下吧！");
						Intent intent = new Intent();
						intent.setClass(MipcaActivity.this, QueryActivity.class);
						MyLog.i("login", "====MipcaActivity进入查询界面");
						startActivity(intent);
						// Closing the scanner keeps it out of the back stack behind QueryActivity.
						finish();
					}
				});
			}
		});

	}

	/**
	 * 发送消息给机器人
	 */
	public void sendNewCode(String content, String peer) {
		// Uses the same checks and send-error handling as sendCode, for the user bind path. It
		// shows no toast for an over-long message, and on success it hands off to
		// doUserBackRequest instead of saving device state.
		if (content.length() == 0 || peer.length() == 0) {
			return;
		}

		String peerIdentifier = peer;
		if (TextUtils.isEmpty(peerIdentifier)) {
			showToastMessage("您还没有绑定设备呢，先绑定设备吧！");
			return;
		}


		TIMConversation conversation = TIMManager.getInstance().getConversation(
				TIMConversationType.C2C, peerIdentifier);


		int MAX_TEXT_MSG_LENGTH = 1024;
		try {
			byte[] byte_num = content.getBytes("utf8");


			if(byte_num.length > MAX_TEXT_MSG_LENGTH) {
				return;
			}
		}catch (Exception e){
			e.printStackTrace();
			return;
		}
		TIMMessage msg = new TIMMessage();


		TIMTextElem elem = new TIMTextElem();
		elem.setText(content);

		int ret = msg.addElement(elem);

		if(ret != 0) {
			return;
		}


		//发送消息
		conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {//发送消息回调
			@Override
			public void onError(int code, String desc) {//发送消息失败
				String errMsg = desc;
				int err_code = code;
				if(err_code == 85) {
					errMsg = "消息太长";
				} else if(err_code == 6011) {
					errMsg = "对方账号不存在或未登陆过！";
				}


				if (err_code == 6013) {
					errorLogin();
				} else if (err_code == 6012) {
					System.out.println("网络不可用，请重连！");
				} else {
					showToastMessage("send message failed. code: " + code + " errmsg: " + errMsg);
				}
			}

			@Override
			public void onSuccess(TIMMessage msg) { //发送消息成功
				doUserBackRequest(peerIdentifier);
			}
		});

	}


	/**
	 * 重新校验登录，成功后进入查询界面
	 */
	public void doUserBackRequest(final String did ) {
		// Re-checks the login on a worker thread with the stored user name and the MD5 of the
		// stored password. A return of 0 opens QueryActivity and closes the scanner; anything else
		// shows the bind failure toast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String username = app.getUserName();
				final String password = app.getPassword();
				final String enCryptoPassword = MD5.MD5(password);
				final int iRet = HttpProcessor.doLoginTest(username, enCryptoPassword);
				runOnUiThread(new Runnable() {
					public void run() {
						if (iRet == 0) {
							text.setText("绑定成功啦，快来体验一下吧！");
							Intent intent = new Intent();
							intent.setClass(MipcaActivity.this,
									QueryActivity.class);
							MyLog.i("login", "====MipcaActivity进入查询界面");
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(MipcaActivity.this, "机器绑定失败了呢！",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();

	}
}
