/*
 * Shows a three-image guide pager with a sliding dot cursor and a login button, and at startup
 * tries to resume a saved session. When the network is up and the stored password, username and
 * signature all exceed four characters, it starts the messaging context. On success it goes
 * straight to the main screen if a device id is stored, otherwise it asks QueryParsenter for the
 * account's devices. The QueryView callbacks post a code to handler, which opens the matching
 * screen and finishes this one.
 */
package com.dalrora.activity.action;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mul.Util;
import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.activity.action.login.LoginPasswordActivity;
import com.dalrora.activity.action.login.parsenter.QueryParsenter;
import com.dalrora.activity.action.login.view.QueryView;
import com.dalrora.activity.ui.MainActivity;
import com.dalrora.entity.DeviceInfo;
import com.dalrora.service.IMService;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MyLog;
import com.dalrora.util.MyToastView;
import com.dalrora.util.ViewClickExtra;
import com.tencent.TIMCallBack;

import java.util.ArrayList;
import java.util.List;

public class ProductActivity extends BaseActivity implements QueryView{
	GuidePagerAdapter adapter;
	Button btn_pro_login;
	private ViewPager pager;
	/**
	 * The same list instance is handed to the adapter, so clearing and refilling it in init
	 * changes what the pager shows.
	 */
	private List<View> guides = new ArrayList<View>();
	private LinearLayout dotContain;
	private ImageView curDot;
	/**
	 * Index (0 to guides.size()-1) of the page the cursor sits on; moveCursorTo animates from
	 * here.
	 */
	private int curPos = 0;
	/**
	 * Width of the cursor dot in pixels, taken in a pre-draw listener; it stays 0 until the first
	 * draw, so a page change before that animates no distance.
	 */
	private int offset;
	private final static int ACTIVITY_QUERY = 1;
	private final static int ACTIVITY_BIND = 2;
	private final static int ACTIVITY_MAIN = 3;
	static final String TAG = "login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advert);

		checkOldLogin();
		startService(new Intent(this, IMService.class));
		btn_pro_login = (Button) findViewById(R.id.btn_pro_login);
		btn_pro_login.setText("登录");
		init();
	}

	@SuppressWarnings("deprecation")
	private ImageView buildImageView(int id) {
		ImageView iv = new ImageView(this);
		iv.setImageResource(id);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		iv.setLayoutParams(params);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);

		return iv;
	}

	public void checkOldLogin() {

		String password = app.getPassword();
		String username = app.getUserName();
		String sig = app.getUserSig();
		// Without a network only a toast is shown and no automatic login is tried; the user stays
		// on the guide screen.
		if (!Util.isNetworkAvailable(this)) {
			MyToastView.getInstance().Toast(this, "无网络");
		} else {
			Log.i("ysan", "有网络");
			// All three stored values must be longer than four characters; a four-character
			// username, for example, skips automatic login.
			if (sig.length() > 4 && username.length() > 4
					&& password.length() > 4) {
				Log.i("ysan", "有私钥，有账号密码");
				loginToAV(username, sig);
			}
		}
	}

	public void loginToAV(String username, String sig) {
		mQavsdkControl.startContext(this, username, sig, new TIMCallBack() {
			@Override
			public void onError(int code, String desc) {
				MyLog.i(TAG, "登录时间过长====转到登录界面继续登录" + "code = " + code + "， desc = " + desc);

				// Stored user data is cleared and no navigation happens, so the guide screen
				// remains for a manual login.
				RmApplication.getInstance().removeUserData();

			}

			@Override
			public void onSuccess() {
				String deviceId = app.getDeviceId_2();
				// Only a stored device id longer than 4 characters leads straight to the main
				// screen; otherwise the server is asked for the account's devices.
				if (deviceId == null || deviceId.length() <= 4|| deviceId=="null") {
					new QueryParsenter(ProductActivity.this).queryMembers();
				}else{
					toMainActivity();
				}
			}
		});
	}
	private void toMainActivity() {
		Intent mainIntent = new Intent(ProductActivity.this,MainActivity.class);
		startActivity(mainIntent);
		// Finishing keeps Back from returning to the guide screen.
		finish();
	}
	private void init() {
		getView();
		guides.clear();
		guides.add(buildImageView(R.drawable.guide_a));
		guides.add(buildImageView(R.drawable.guide_b));
		guides.add(buildImageView(R.drawable.guide_c));

		 // One grey dot per guide page is added with weight 1.0, so the dots share the container
		 // width equally; curDot is a separate view that slides over them.
		 initDot();
		 // the cursor moves by one dot width per page
		 curDot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		 @Override
		 public boolean onPreDraw() {
		 // Runs before every draw, so offset follows the dot's current width; returning true lets
		 // the draw go ahead.
		 offset = curDot.getWidth();
		 return true;
		 }
		 });

		adapter = new GuidePagerAdapter(guides);
		pager.setAdapter(adapter);
		pager.clearAnimation();
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Pager positions run far past three, so they are folded back, e.g. position 7
				// gives page 1. curPos is updated only after moveCursorTo, which needs the old
				// value as its start.
				int pos = position % guides.size();
				moveCursorTo(pos);
				curPos = pos;
				super.onPageSelected(position);
			}
		});
		addListener();
	}

	private void addListener() {
		btn_pro_login.setOnClickListener(new ViewClickExtra() {

			@Override
			public void onClick(View v) {
				super.onClick(v);
				Intent intent = new Intent();
				MyLog.i(TAG, "===从产品界面进入login");
				intent.setClass(ProductActivity.this, LoginPasswordActivity.class);

				startActivity(intent);
				// Called right after startActivity so the custom transition applies to this
				// switch.
				ProductActivity.this.overridePendingTransition(R.anim.back_in, R.anim.back_out);
				finish();
			}
		});

	}

	private void getView() {
		dotContain = (LinearLayout) findViewById(R.id.dot_contain);
		pager = (ViewPager) findViewById(R.id.contentPager);
		curDot = (ImageView) findViewById(R.id.cur_dot);

	}

	private boolean initDot() {
		if (guides.size() > 0) {
			for (int i = 0; i < guides.size(); i++) {
				ImageView dotView = new ImageView(this);

				dotView.setImageResource(R.drawable.greey_poi);
				dotView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						1.0f));
				dotContain.addView(dotView);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Slides curDot from offset*curPos to offset*position; with offset 20 going from page 2 to 0
	 * it moves from 40 to 0 in 300 ms, and fill-after keeps it at the end point.
	 */
	private void moveCursorTo(int position) {

		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation tAnim = new TranslateAnimation(offset * curPos,
				offset * position, 0, 0);
		animationSet.addAnimation(tAnim);
		animationSet.setDuration(300);
		animationSet.setFillAfter(true);
		curDot.startAnimation(animationSet);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}

	class GuidePagerAdapter extends PagerAdapter {
		private List<View> views;

		public GuidePagerAdapter(List<View> views) {
			this.views = views;
		}

		/**
		 * Views are never removed here; instantiateItem detaches a reused view from its old parent
		 * before adding it again.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		// endless paging; pages are reused by position modulo the guide count
		@Override
		public int getCount() {
			// Reports an effectively endless count so the user can keep swiping; instantiateItem
			// maps each position onto one of the guide views.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.i("ysan", "創建元素" + position);
			// With three guides, position 4 reuses view 1.
			View v = views.get(position % views.size());
			ViewGroup parent = (ViewGroup) v.getParent();

			// A view that still has a parent cannot be added to another container, and Android
			// throws if it is, so it is detached first.
			if (parent != null) {
				parent.removeView(v);
			}

			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is used as the key object returned by instantiateItem.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	@Override
	public void queryMore() {
		Message msg = new Message();
		msg.what = ACTIVITY_QUERY;
		handler.sendMessage(msg);

	}

	@Override
	public void queryNull() {
		Message msg = new Message();
		msg.what = ACTIVITY_BIND;
		handler.sendMessage(msg);
	
	}

	@Override
	public String getUsername() {
		return app.getUserName();
	}

	@Override
	public void showToast(final String desc) {
		// Posted through handler so the toast runs on the thread that created this activity.
		handler.post(new Runnable() {
			@Override
			public void run() {
				MyToastView.getInstance().Toast(ProductActivity.this, desc);
			}
		});
	}

	@Override
	public void queryOne(ArrayList<DeviceInfo> infos) {
		// Only the first device is used; its id is stored with a fixed prefix and its profile
		// fields are copied into the application before the main screen is opened.
		DeviceInfo dev = infos.get(0);
		MyLog.i(TAG, dev.toString());
		app.setDeviceId("VTR9200"+dev.getDeviceId());
		app.setAdmin(dev.getIsAdmin());
		app.setNickname(dev.getNickName());
		app.setUserrole(dev.getUserrole());
		app.setUsericon(dev.getUsericon());
		app.setChildname(dev.getChildName());
		app.setChildAge(dev.getChildAge());
		app.setChildSex(dev.getChildSex());
		Message msg = new Message();
		msg.what = ACTIVITY_MAIN;
		handler.sendMessage(msg);
	}
	
	/**
	 * Turns each result code into a target screen, then starts it, dismisses the wait dialog and
	 * finishes this activity, so each query result leaves the guide screen.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			switch (msg.what) {
			case ACTIVITY_BIND:
				intent.setClass(ProductActivity.this, MipcaActivity.class);
				break;
			case ACTIVITY_QUERY:
				intent.setClass(ProductActivity.this, QueryActivity.class);
				break;
			case ACTIVITY_MAIN:
				intent.setClass(ProductActivity.this, MainActivity.class);
				break;
			}
			startActivity(intent);
			waitDialogUtil.dismiss();
			finish();

		}
	};
}
