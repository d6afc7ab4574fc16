/*
 * Shows a drag pad whose view reports each move as a text message through the callback set in
 * onCreate, and sends each such message over IMService.
 */
package com.dalrora.activity.action;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.service.IMService;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MyLog;
import com.dalrora.view.NewDrawingWithBezierView;

/**
 * 拖动控制页面，将拖动产生的坐标信息发送出去
 */
public class RoadpullActivity extends BaseActivity implements
		NewDrawingWithBezierView.CallBackInterface {

	private NewDrawingWithBezierView bezierView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_roadpulll);
		bezierView = (NewDrawingWithBezierView) findViewById(R.id.bezierView);
		// Without this registration onMoveTouch is never called.
		bezierView.setCallback(this);
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	public void onMoveTouch(String message) {
		// 接口回调，返回一条信息的长字符串
		System.out.println(message);
		// Null or empty messages are dropped, not sent.
		if (!TextUtils.isEmpty(message)) {
			IMService.getInstance().sendMessage(message);
			MyLog.i("move", message);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//退出时发送“0|0”
		IMService.getInstance().sendMessage("0|0");
		ActivityCollector.removeActivity(this);
	}
	
	
}
