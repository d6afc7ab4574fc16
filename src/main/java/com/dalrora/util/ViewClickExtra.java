/*
 * Click listener that reads two boolean settings on every click, both defaulting to false, and
 * then vibrates for 40 ms and/or plays the click sound.
 */
package com.dalrora.util;

import android.view.View;

import com.dalrora.RmApplication;

public class ViewClickExtra implements View.OnClickListener {
	private final int VIBRATE_TIME = 40;

	@Override
	public void onClick(View view) {
		boolean clickVibrate = RmApplication.getSettingBoolean("clickVibrate",
				false);
		if (clickVibrate) {
			VibrateHelp.vSimple(view.getContext(), VIBRATE_TIME);
		}

		boolean clickVoice = RmApplication
				.getSettingBoolean("clickVoice", false);
		if (clickVoice) {
			VoiceHelp.playSound();
		}
	}
}
