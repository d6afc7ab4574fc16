package com.mul;

import android.os.Bundle;

import com.dalrora.RmApplication;

/**
 * The monitor call screen (RmApplication.IsMonitor): the call screen with its own title, marked
 * by hasCreateRoom 2. Same extras as AvActivity.
 */
public class SubstituteActivity extends AvActivity {
	private static SubstituteActivity instance;

	/** The monitor screen shown now, null when none. */
	public static SubstituteActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		RmApplication.hasCreateRoom = 2;
		mTitle.setText("远程监控");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
}
