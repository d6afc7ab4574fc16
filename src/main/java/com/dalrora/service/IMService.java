/*
 * Long-lived service linking the screens and the device over the IM SDK. onCreate publishes the
 * instance and registers the message listener and a connectivity receiver; it starts location
 * updates only when the GPS setting is on. onDestroy undoes each of these and clears the instance.
 * Outgoing codes go through TencentMessage, with one retry after a re-login. Incoming text is
 * first matched against four control words that are broadcast or acted on. Anything else is
 * accepted only from the stored device id: text goes to the single listener, and sounds and images
 * are saved.
 */
package com.dalrora.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalrora.RmApplication;
import com.dalrora.activity.action.QueryActivity;
import com.dalrora.activity.ui.SettingActivity;
import com.dalrora.entity.ContentHello;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.SharedPer;
import com.dalrora.util.image.ImageUtil;
import com.dalrora.util.message.TencentMessage;
import com.dalrora.util.message.TextMessage;
import com.mul.Constant;
import com.mul.Util;
import com.tencent.TIMCallBack;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMImageElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMSoundElem;
import com.tencent.TIMTextElem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The app's link to the device over IM: sends the screens' codes and hands the device's
 * answers to the current screen. Started by the screens with startService; getInstance() is the
 * running one.
 */
public class IMService extends Service {
	private static final String TAG = "IMService";
	/**
	 * Static handle to the running service. It is null before onCreate and after onDestroy, so
	 * callers must check it.
	 */
	private static IMService instance;
	private TencentMessage mTencentMessage;
	/**
	 * Holds one listener at a time. Setting a new one replaces the old, and null stops text
	 * delivery.
	 */
	private IMsgReceivedListener mListener;
	private LocationManager mLocationManager;

	/** The screen that waits for the device's texts. */
	public interface IMsgReceivedListener {
		void onMsgReceived(String msgrcv);
	}

	public static IMService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mTencentMessage = new TencentMessage(this);
		TIMManager.getInstance().addMessageListener(mTimListener);
		registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		onInitLBS(SharedPer.isGps() ? SettingActivity.MAP_ON : SettingActivity.MAP_OFF);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed. That runs
		// onCreate again and registers everything anew.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		TIMManager.getInstance().removeMessageListener(mTimListener);
		unregisterReceiver(mNetReceiver);
		// Stops location updates whether or not onInitLBS turned them on.
		mLocationManager.removeUpdates(mLocationListener);
		instance = null;
		super.onDestroy();
	}

	public void setIMsgReceivedListener(IMsgReceivedListener listener) {
		mListener = listener;
	}

	/** Sends a code to the bound device. */
	public void sendMessage(String code) {
		// The peer is the stored device id with its prefix, the same string incoming senders are
		// compared against.
		sendMessage(code, RmApplication.getInstance().getDeviceId_2());
	}

	/** Sends a code to a peer; an expired login logs in again and sends it once more. */
	public void sendMessage(final String code, final String peer) {
		TextMessage msg = new TextMessage();
		msg.setMessagedesc(code);
		mTencentMessage.sendMessage(msg, peer, new TencentMessage.MessageErrorListener() {
			@Override
			public void loginError() {
				RmApplication app = RmApplication.getInstance();
				// The re-login uses the saved username and userSig. If that fails too, onError
				// only logs, and the code is not sent.
				TIMManager.getInstance().login(app.getUserName(), app.getUserSig(), new TIMCallBack() {
					@Override
					public void onError(int err, String desc) {
						Log.e(TAG, "重新登录失败 " + err + " " + desc);
					}

					@Override
					public void onSuccess() {
						TextMessage again = new TextMessage();
						again.setMessagedesc(code);
						// The retry passes an empty error listener, so a second login failure does
						// not start another re-login and the retries stop after one.
						mTencentMessage.sendMessage(again, peer, new TencentMessage.MessageErrorListener() {
							@Override
							public void loginError() {
							}
						});
					}
				});
			}
		});
	}

	/** MAP_ON sends each location fix to the bound device; MAP_OFF stops it. */
	public void onInitLBS(int type) {
		if (type == SettingActivity.MAP_ON) {
			try {
				// Updates come at most every 10000 ms and only after 10 m of movement. A missing
				// permission is logged, and location stays off.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10f, mLocationListener);
			} catch (SecurityException e) {
				Log.e(TAG, "没有定位权限", e);
			}
		} else {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Example: a fix at latitude 31.2 and longitude 121.5 sends the code
			// location:31.2,121.5 to the bound device.
			sendMessage("location:" + location.getLatitude() + "," + location.getLongitude());
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a lost connection is broadcast; getting the network back sends nothing.
			if (!Util.isNetworkAvailable(context)) {
				sendBroadcast(new Intent("NET_CHANGE_RECEIVER_UNCONNECTION"));
			}
		}
	};

	/** Messages from peers: the binding and online answers from anyone, the rest from the bound device. */
	private final TIMMessageListener mTimListener = new TIMMessageListener() {
		@Override
		public boolean onNewMessages(List<TIMMessage> msgs) {
			RmApplication app = RmApplication.getInstance();
			for (TIMMessage msg : msgs) {
				for (int i = 0; i < msg.getElementCount(); i++) {
					TIMElem elem = msg.getElement(i);
					// Non-text elements get an empty string, so the control words below can only
					// match text.
					String text = elem.getType() == TIMElemType.Text ? ((TIMTextElem) elem).getText() : "";
					// The four control words are handled whoever sent them, before the sender
					// check below.
					if (text.equals("robot_online_message")) {
						sendBroadcast(new Intent("com.dalrora.activity.ui.MainActivity.ROBOT_ONLINE"));
					} else if (text.equals("ok_bind")) {
						sendBroadcast(new Intent("com.jc.ok_bind").putExtra("com.jc.ok_bind", msg.getSender()));
					} else if (text.equals("no_bind")) {
						sendBroadcast(new Intent("com.jc.no_bind"));
					} else if (text.equals("forceexit")) {
						// 管理员解除了全部绑定：清除当前设备，回到设备列表
						app.setDeviceId(null);
						// All screens are closed first. The device list then opens in a new task,
						// which is required when a service starts an activity.
						ActivityCollector.finishAll();
						startActivity(new Intent(IMService.this, QueryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else if (!msg.getSender().equals(app.getDeviceId_2())) {
						Log.i(TAG, "忽略非当前设备的消息 " + msg.getSender());
					} else if (elem.getType() == TIMElemType.Text) {
						if (mListener != null) {
							mListener.onMsgReceived(text);
						}
					} else if (elem.getType() == TIMElemType.Sound) {
						saveSound(((TIMSoundElem) elem).getData());
					} else if (elem.getType() == TIMElemType.Image) {
						new ImageUtil(IMService.this).saveTIMImageList(((TIMImageElem) elem).getImageList());
					}
				}
			}
			// Returning false lets other listeners registered with the IM SDK see the same
			// messages.
			return false;
		}
	};

	/** Saves a sound from the device as a ContentHello row and tells RecordActivity. */
	private void saveSound(byte[] data) {
		// The current time in milliseconds names the file and is also stored as the row's type, so
		// the row and the file share one key.
		String time = String.valueOf(System.currentTimeMillis());
		File file = new File(Constant.SOUNDS_CACHE_DIR + time + ".amr");
		// Creates the cache folder on first use. Its result is not checked; a failure surfaces as
		// an IOException when the file is opened.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			// A write failure logs and returns before any row is saved or broadcast sent.
			Log.e(TAG, "保存语音失败", e);
			return;
		}
		ContentHello row = new ContentHello();
		row.setType(time);
		row.setContent(file.getAbsolutePath());
		row.save();
		// Sent after save, so a receiver that queries the table already finds the new row.
		sendBroadcast(new Intent("com.reeman.message.unread"));
	}
}
