/*
 * Draws the finger's stroke as a smoothed path. While the finger moves it reports the offset from
 * the touch-down point as "x|y", and on lift or cancel it sends RobotCode.RUN_STOP. Each event
 * updates the last point and redraws.
 */
package com.dalrora.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalrora.util.RobotCode;

/**
 * 用二次贝塞尔曲线画出手指的轨迹；每次移动回调 "x|y"（相对按下点的像素偏移），抬起时回调 "0|0"
 */
public class NewDrawingWithBezierView extends View {
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float startX, startY, lastX, lastY;
	private CallBackInterface callback;

	public NewDrawingWithBezierView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.parseColor("#2196F3"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each new touch clears the previous stroke.
			path.reset();
			path.moveTo(x, y);
			startX = x;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// 以上一点为控制点，连到两点的中点，曲线平滑
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			if (callback != null) {
				// Offsets are truncated toward zero. A down at (200,300) and the finger at
				// (250,280.7) sends "50|-19".
				callback.onMoveTouch((int) (x - startX) + "|" + (int) (y - startY));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			path.lineTo(x, y);
			if (callback != null) {
				callback.onMoveTouch(RobotCode.RUN_STOP);
			}
			break;
		}
		// The last point is kept after every event, so the next MOVE uses it as its control point.
		lastX = x;
		lastY = y;
		invalidate();
		// Returning true claims the gesture, so the MOVE and UP events keep coming here.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	public void setCallback(CallBackInterface callback) {
		this.callback = callback;
	}

	public interface CallBackInterface {
		void onMoveTouch(String message);
	}
}
