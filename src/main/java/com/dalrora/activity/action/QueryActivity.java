/*
 * Lists the devices bound to the logged-in user and lets the user switch the current device or
 * unbind it, then routes on to the main, binding or login screen. query shows a wait dialog and
 * asks XUtil for the bindings. parseJson refills the shared infos list and posts a code to
 * handler, which dismisses the dialog, picks a lone device or offers binding when there is none,
 * and refreshes the grid. Unbinding runs on two worker threads in turn, TwoOpenFriendThread then
 * RequestThread, each reporting to mHanlder, which was created with the activity and runs on its
 * thread. The selected device and its user fields live in app, which every step reads or writes.
 */
package com.dalrora.activity.action;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mul.Util;
import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.activity.action.login.LoginPasswordActivity;
import com.dalrora.activity.ui.MainActivity;
import com.dalrora.adapter.DevAdapter;
import com.dalrora.entity.DeviceInfo;
import com.dalrora.entity.FriendBean;
import com.dalrora.http.HttpProcessor;
import com.dalrora.http.XUtil;
import com.dalrora.service.IMService;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MyLog;
import com.dalrora.util.MyToastView;
import com.dalrora.util.ViewClickExtra;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询拥有的机器人，并可切换或解绑
 */
public class QueryActivity extends BaseActivity {

	private GridView gv_robot_list;
	private DevAdapter adapter;

	/**
	 * Static and recreated in intiView, so each new QueryActivity starts from an empty list and
	 * drops the previous one. Filled in place by parseJson; the adapter holds this same list, so
	 * it is cleared and refilled rather than replaced.
	 */
	public static ArrayList<DeviceInfo> infos;

	private static final int MESSAGE_ADAPTER = 0x01; // 查询并刷新页面消息
	private static final int MESSAGE_FAIL = 0x02; // 查询失败
	private static final int MESSAGE_TIME_OUT = 0x03; // 查询超时
	private static final int MSG_AUDIO_PREPARED = 0x110;

	private TextView tv_shuaxin;

	private ImageView iv_device_back;
	private Dialog mAlert;

	private RelativeLayout mUnDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);
		// intiView must run before query, because parseJson and handler use the infos list and
		// adapter it creates.
		intiView();
		this.query();
	}

	/**
	 * 初始化界面，设置按钮的相应事件
	 */
	private void intiView() {
		infos = new ArrayList<DeviceInfo>();
		tv_shuaxin = (TextView) findViewById(R.id.tv_shuaxin);
		tv_shuaxin.setOnClickListener(mListener);
		gv_robot_list = (GridView) findViewById(R.id.gv_robot_list);
		// The adapter is given the same list object, so later changes to infos appear only after
		// notifyDataSetChanged.
		adapter = new DevAdapter(QueryActivity.this, infos);
		gv_robot_list.setAdapter(adapter);
		// mListener also handles iv_robot_item, whose tag must be a DeviceInfo, and btn_unbind.
		adapter.setOnCheckListener(mListener);
		iv_device_back = (ImageView) findViewById(R.id.iv_device_back);
		iv_device_back.setOnClickListener(mListener);
	}

	private ViewClickExtra mListener = new ViewClickExtra() {
		public void onClick(View v) {
			super.onClick(v);
			switch (v.getId()) {
			case R.id.iv_device_back:
				// 未选择设备时不允许返回
				if (RmApplication.getInstance().getDeviceId_2() == null) {
					MyToastView.getInstance().Toast(QueryActivity.this, "您还没有选择设备呢");
				} else {
					close();
				}
				break;
			case R.id.tv_shuaxin:
				query();
				break;
			case R.id.iv_robot_item:
				DeviceInfo dev = (DeviceInfo) v.getTag();
				Log.i("ysan", "dev = " + dev.getDeviceId() + "||||"
						+ " app = " + app.getDeviceId_2());

				// parseJson strips the VTR9200 prefix from ids, so it is added back before
				// comparing with the stored id: a server id VTR9200ABC is listed as ABC and
				// compared as VTR9200ABC. Tapping the device already in use only shows a toast.
				if (("VTR9200" + dev.getDeviceId()).equals(app.getDeviceId_2())) {
					Toast.makeText(QueryActivity.this, "已经连接该设备", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				waitDialogUtil.show("切换中...");
				MyLog.i("query", dev.toString());
				// Every user field of the tapped device is copied into app, replacing the previous
				// selection as a whole.
				app.setDeviceId("VTR9200" + dev.getDeviceId());
				app.setAdmin(dev.getIsAdmin());
				app.setNickname(dev.getNickName());
				app.setUserrole(dev.getUserrole());
				app.setUsericon(dev.getUsericon());
				app.setChildname(dev.getChildName());
				app.setChildAge(dev.getChildAge());
				app.setChildSex(dev.getChildSex());

				// The wait dialog stays up for 1000 ms before the screen closes to MainActivity.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						waitDialogUtil.dismiss();
						close();
					}
				}, 1000);
				break;
			case R.id.btn_unbind:
				showUbind();
				break;
			default:
				break;
			}
		};
	};

	/** 处理接收的消息 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 刷新界面
			case MESSAGE_ADAPTER:
				waitDialogUtil.dismiss();
				// An empty list opens the dialog that offers binding a device or logging out.
				if (infos.size() < 1) {

					queryDilaog();

				}
				// With exactly one device it is selected in app without a tap, and the screen
				// stays open; with two or more, nothing is selected until the user taps one.
				if (infos.size() == 1) {
					DeviceInfo dev = infos.get(0);
					app.setDeviceId("VTR9200" + dev.getDeviceId().trim());
					app.setAdmin(dev.getIsAdmin().trim());
					app.setNickname(dev.getNickName().trim());
					app.setUserrole(dev.getUserrole().trim());
					app.setUsericon(dev.getUsericon().trim());
					app.setChildname(dev.getChildName().trim());
					app.setChildAge(dev.getChildAge().trim());
					app.setChildSex(dev.getChildSex().trim());
				}
				adapter.notifyDataSetChanged();
				break;
			// 查询失败
			case MESSAGE_FAIL:
				waitDialogUtil.dismiss();
				// For a non-zero code parseJson never ran, so the list is unchanged; after a JSON
				// error it has already been cleared and the grid shows empty.
				adapter.notifyDataSetChanged();

				MyToastView.getInstance().Toast(QueryActivity.this,
						"联网查询失败，请刷新");
				break;
			// 查询超时
			case MESSAGE_TIME_OUT:
				waitDialogUtil.dismiss();
				adapter.notifyDataSetChanged();
				MyToastView.getInstance().Toast(QueryActivity.this,
						"联网请求超时，请刷新");
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 请求查询绑定的机器人信息
	 */
	private void query() {
		// The wait dialog is dismissed only by a message to handler.
		waitDialogUtil.show("加载中....");
		final String username = RmApplication.getInstance().getUserName();
		
			XUtil.querybindInfo(username, new XUtil.PostListener() {

				@Override
				public void code(int code, String desc) {
					// Code 0 means desc holds the response body; any other code is reported as a
					// failure.
					if (code == 0) {
						parseJson(desc);
					} else {
						handler.sendEmptyMessage(MESSAGE_FAIL);
					}
				}
			});			
	}

	/**
	 * 直接解析json串
	 * 
	 * @param text
	 *            json串
	 */
	private void parseJson(String text) {

		// Clearing first means a response that fails partway leaves an empty list, not a mix of
		// old and new entries.
		infos.clear();

		// Responses of five characters or fewer leave the list cleared and post no message.
		if ((text != null) && (text.length() > 5)) {

			try {
				JSONObject jsonObject = new JSONObject(text);
				// The response must be an object with a "data" array; a missing "data" throws and
				// is reported as a failure.
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObjectSon = (JSONObject) jsonArray.opt(i);
					// getString throws if any field is missing, which abandons the whole response
					// and reports the query as failed.
					String nickname = jsonObjectSon.getString("nickname");
					String userrole = jsonObjectSon.getString("userrole");
					String usericon = jsonObjectSon.getString("usericon");
					String admin = jsonObjectSon.getString("admin");
					String deviceid = jsonObjectSon.getString("deviceid");
					String childName = jsonObjectSon.getString("child_nickname");
					String childSex = jsonObjectSon.getString("child_sex");
					String childAge = jsonObjectSon.getString("child_yearold");
					
					MyLog.i("bind"," ====deviceId="+deviceid);

					// Only ids starting with VTR9200 are kept, with those 7 characters removed:
					// VTR9200ABC is stored as ABC.
					if ((deviceid.length() > 5)
							&& (deviceid.startsWith("VTR9200"))) {
						deviceid = deviceid.substring(7);
					} else {

						// Entries with any other id are skipped and never appear in the list.
						continue;
					}
					DeviceInfo info = new DeviceInfo();
					info.setChildName(childName.trim());
					info.setDeviceId(deviceid);
					info.setNickName(nickname.trim());
					info.setIsAdmin(admin.trim());
					info.setChildAge(childAge.trim());
					info.setChildSex(childSex.trim());
					info.setUsericon(usericon.trim());
					info.setUserrole(userrole.trim());
					infos.add(info);
				}
				// Posted once after the whole array, even when no entry was kept, so an
				// all-skipped response also leads to the empty-list dialog.
				handler.sendEmptyMessage(MESSAGE_ADAPTER);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MESSAGE_FAIL);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
		}

		return false;
	}

	/**
	 * 页面主动关闭后跳转的mainActivity
	 */
	private void close() {
		// A new MainActivity is started each time before this screen finishes.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.return_in, R.anim.return_out);
	}

	/**
	 * 显示解绑确认对话框，确认后先获取好友列表再解绑
	 */
	private void showUbind() {
		// Neither back nor an outside touch closes this dialog; only its two buttons do.
		final Dialog alert = new Dialog(this, R.style.MyDialog);
		View recdialog = View.inflate(this, R.layout.reward_del_dialog, null);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(recdialog);
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.show();
		Button btn_rec_dialog_yes = (Button) recdialog
				.findViewById(R.id.btn_diglog_ok);
		btn_rec_dialog_yes.setText("解绑");
		Button btn_rec_dialog_no = (Button) recdialog
				.findViewById(R.id.btn_diglog_cancel);
		TextView text_error_dialog_message = (TextView) recdialog
				.findViewById(R.id.text_error_dialog_message);
		text_error_dialog_message.setText("确定解绑当前录音笔?");
		btn_rec_dialog_yes.setOnClickListener(new ViewClickExtra() {
			@Override
			public void onClick(View v) {
				MyLog.i("bind","======点击了解绑按钮");
				super.onClick(v);
				alert.dismiss();
				// Without a network only a toast is shown and nothing changes.
				if (Util.isNetworkAvailable(QueryActivity.this)) {
					// 先获取好友列表，再执行解绑
					waitDialogUtil.show("解绑中,清稍后...");
					new TwoOpenFriendThread().start();
				} else {
					MyToastView.getInstance().Toast(QueryActivity.this, "当前无网络");
				}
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
	 * 显示当设备列表为空时候的对话框
	 */
	public void queryDilaog() {
		// Kept in a field so onBackPressed can dismiss it.
		mAlert = new Dialog(this, R.style.MyDialog);
		View recdialog = View.inflate(this, R.layout.dialog_query_null, null);
		mAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAlert.setContentView(recdialog);
		mAlert.setCanceledOnTouchOutside(false);
		mAlert.setCancelable(false);
		mAlert.show();
		Button btn_bind_ok = (Button) recdialog.findViewById(R.id.btn_bind_ok);
		Button btn_finish = (Button) recdialog.findViewById(R.id.btn_finish);
		btn_bind_ok.setOnClickListener(new ViewClickExtra() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				mAlert.dismiss();
				Intent intent = new Intent();
				intent.setClass(QueryActivity.this, MipcaActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.back_in, R.anim.back_out);
				finish();
			}
		});

		btn_finish.setOnClickListener(new ViewClickExtra() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				mAlert.dismiss();
				// Logging out finishes the activities tracked by ActivityCollector, clears the
				// user data and opens the login screen, the same steps onBackPressed takes.
				ActivityCollector.finishAll();
				app.removeUserData();
				startActivity(new Intent(QueryActivity.this,
						LoginPasswordActivity.class));
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back from this screen logs the user out rather than returning to the previous one.
		if (mAlert != null) {
			mAlert.dismiss();
		}
		ActivityCollector.finishAll();
		app.removeUserData();
		startActivity(new Intent(QueryActivity.this,
				LoginPasswordActivity.class));
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}

	private final int MSG_DIALOG_DISMISS = 0x111;

	@SuppressLint("HandlerLeak")
	private Handler mHanlder = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// After success the list is queried again, so one remaining device gets selected
			// automatically and none brings up the empty-list dialog.
			case MSG_RET_SUC:
				waitDialogUtil.dismiss();
				MyToastView.getInstance().Toast(QueryActivity.this, "解绑成功");
				app.removeUserData();
				query();
				break;
			case MSG_RET_FAI:
				waitDialogUtil.dismiss();
				MyToastView.getInstance().Toast(QueryActivity.this, "解绑失败");
				break;
			case MSG_RET_FEN:
				
				// Friends whose username matches the logged-in user are skipped. Whether or not
				// the user is admin, the unbind request starts next.
				if (app.getAdmin().equals("admin")) {
					ArrayList<FriendBean> FriendList = new ArrayList<FriendBean>();
					//如果是管理员，才去发送 forceexit 给其他好友
					FriendList = (ArrayList<FriendBean>) msg.obj;
					String phoneNumber = RmApplication.getInstance().getUserName();
					for (int i = 0; i < FriendList.size(); i++) {
						String currentNumber = FriendList.get(i).getUsername();
						if (!currentNumber.equals(phoneNumber)) {
							IMService.getInstance().sendMessage("forceexit",FriendList.get(i).getUsername());
						}
					}
				}
				new RequestThread().start();
				break;
			case QUERYFRIEND_FAIL:
				waitDialogUtil.dismiss();
				MyToastView.getInstance().Toast(QueryActivity.this,"联网获取信息失败,请重试");
				MyLog.i("bind","获取好友列表失败");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Admin users remove every binding of the current device through unBindAll, others only their
	 * own through unBind. A return of 0 sends "unbind:" plus the username over IM and reports
	 * success; any other value reports failure.
	 */
	private class RequestThread extends Thread {

		@Override
		public void run() {

			String userName = "";

			// "admin".equals treats a null admin value as non-admin.
			if ("admin".equals(app.getAdmin())) {
				StringBuilder retMsg = new StringBuilder();
				int ret = HttpProcessor.unBindAll(app.getDeviceId_2(), retMsg);
				if (ret == 0) {
					/**
					 * 通过IM通知解除绑定
					 */
					userName = app.getUserName();
					IMService.getInstance().sendMessage("unbind:" + userName);
					mHanlder.sendEmptyMessage(MSG_RET_SUC);
					MyLog.i("main", "主人要解绑的信息 = " + "unbind:" + userName);

				} else {
					mHanlder.sendEmptyMessage(MSG_RET_FAI);

				}
			} else {
				userName = app.getUserName();
				StringBuilder retMsg = new StringBuilder();
				int ret = HttpProcessor.unBind(userName, app.getDeviceId_2(),
						retMsg);
				if (ret == 0) {

					MyLog.i("main", "解绑数据删除成功 unbind: = " + userName);

					IMService.getInstance().sendMessage("unbind:" + userName);

					mHanlder.sendEmptyMessage(MSG_RET_SUC);
				} else {
					mHanlder.sendEmptyMessage(MSG_RET_FAI);
				}
			}
		}
	}
	
	private final int MSG_RET_SUC = 0x112;
	private final int MSG_RET_FAI = 0x113;
	private final int MSG_RET_FEN = 0x114;
	private final int QUERYFRIEND_FAIL = 0x115;
	
	
	/**
	 * Fetches the friend list of the current device and hands it to mHanlder as the MSG_RET_FEN
	 * object; a non-zero return posts QUERYFRIEND_FAIL and unbinding stops there.
	 */
	private class TwoOpenFriendThread extends Thread {

		@Override
		public void run() {
			super.run();
			ArrayList<FriendBean> retarr = new ArrayList<FriendBean>();
			int ret = HttpProcessor.doRequestFriendInfo(app.getDeviceId_2(), retarr);
			MyLog.i("bind","==要解绑的设备 = "+app.getDeviceId_2());
			if (ret == 0) {
				// An empty friend list still goes on to RequestThread.
				if (retarr != null) {
					Message msg = mHanlder.obtainMessage();
					msg.what = MSG_RET_FEN;
					msg.obj = retarr;
					mHanlder.sendMessage(msg);
				}
			} else {
				mHanlder.sendEmptyMessage(QUERYFRIEND_FAIL);
			}
		}
		
	}
}
