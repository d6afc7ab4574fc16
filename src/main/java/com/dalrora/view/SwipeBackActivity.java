/*
 * An activity that closes on a mostly horizontal right swipe, judged only from the down and up
 * points of the gesture.
 */
package com.dalrora.view;

import android.view.MotionEvent;

import com.dalrora.R;
import com.dalrora.activity.BaseActivity;

/**
 * 向右滑动超过屏幕宽度的四分之一即关闭的 Activity
 */
public class SwipeBackActivity extends BaseActivity {
	private float downX, downY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			// 水平为主的右滑：取消子视图的点击，关闭页面
			if (dx > getResources().getDisplayMetrics().widthPixels / 4 && dx > 2 * Math.abs(ev.getY() - downY)) {
				// Sending a cancel first makes the child views drop their pressed state instead of
				// firing a click.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(ev);
				finish();
				overridePendingTransition(R.anim.return_in, R.anim.return_out);
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
