/*
 * A TextView that counts whole seconds on the main looper. Each tick adds 1000 ms and redraws.
 * start, stop, reset and setCurtime control the count.
 */
package com.dalrora.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * 计时显示：mm:ss，超过一小时为 hh:mm:ss
 */
public class TimerView extends TextView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** 已计时间，毫秒 */
	private int curtime;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The time grows by one tick each second, not by reading the clock, so a late tick
			// delays the count.
			curtime += 1000;
			show();
			handler.postDelayed(this, 1000);
		}
	};

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		show();
	}

	/** 从当前时间继续计时 */
	public void start() {
		// The flag stops a second start from posting a second tick, which would make it count
		// twice as fast.
		if (!running) {
			running = true;
			handler.postDelayed(tick, 1000);
		}
	}

	public void stop() {
		running = false;
		// This cancels the pending tick, so a stopped timer keeps its value.
		handler.removeCallbacks(tick);
	}

	/** 停止并归零 */
	public void reset() {
		stop();
		curtime = 0;
		show();
	}

	/** 设置已计时间（毫秒），之后从这里继续 */
	public void setCurtime(int ms) {
		curtime = ms;
		show();
	}

	private void show() {
		int s = curtime / 1000;
		if (s >= 3600) {
			// 3725 s shows as 01:02:05. Under an hour, 125 s shows as 02:05.
			setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
		} else {
			setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
		}
	}
}
