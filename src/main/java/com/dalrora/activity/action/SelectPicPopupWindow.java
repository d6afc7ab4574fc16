/*
 * Shows a full-screen popup, sized from the display metrics, that offers to play one song or
 * cancel. The song id arrives in the "singid" extra and is passed to MusicPlayActivity under
 * "songid". Either button, any touch the layout leaves unhandled, and the back key all finish the
 * popup.
 */
package com.dalrora.activity.action;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.fragment.music.MusicPlayActivity;
import com.dalrora.util.ActivityCollector;

public class SelectPicPopupWindow extends BaseActivity implements View.OnClickListener{
	private Button btn_take_play, btn_cancel;	
	String songId ;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int WIDTH = dm.widthPixels;
        int HEIGHT =dm.heightPixels;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WIDTH,HEIGHT);
		View v = View.inflate(this, R.layout.music_pop, null);
		setContentView(v, params);
		// Outside touches do not close it through the framework; onTouchEvent closes it instead,
		// for touches the views do not consume.
		setFinishOnTouchOutside(false);
		intiView();
	}

	private void intiView() {
		btn_take_play = (Button) findViewById(R.id.btn_take_play);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_take_play.setOnClickListener(this);
		// Null when the extra is absent; it is passed on unchanged.
		songId = getIntent().getStringExtra("singid");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {//响应触摸事件，任意触摸都关闭页面
		finish();	
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_play:
			Intent inten = new Intent();
			inten.setClass(this, MusicPlayActivity.class);
			inten.putExtra("songid", songId);
			startActivity(inten);
			break;
		//取消
		case R.id.btn_cancel:
			finish();
			overridePendingTransition(R.anim.push_bottom_in,R.anim.push_bottom_out);
			break;
		
		}
		// Runs after every case, so the popup finishes after launching the player as well as on
		// cancel.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==event.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_bottom_in,R.anim.push_bottom_out);
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
