package com.dalrora.server;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.activity.ui.MainActivity;
import com.dalrora.activity.ui.SettingActivity;
import com.dalrora.util.SharedPer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** UpdateManager from Main (on start) and from Settings (the check button), against the server's latest version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ServerTestBase {
	static final String APK = "http://download.example:88/upload/dalrora-1.1.apk";

	/** The check button of the settings screen. */
	private void check() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ShadowToast.reset();
		settings.findViewById(R.id.set_version_code).performClick();
	}

	@Test
	public void mainOffersANewerVersion() throws Exception {
		server.setLatestVersion("1.1", APK);
		app.setDeviceId(DEVICE);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = clickInDialog(R.id.btn_dialog_yes);
		assertTrue(((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString().contains("1.1"));
		Intent view = next(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(APK, view.getDataString());
	}

	@Test
	public void settingsSaysLatest() throws Exception {
		check();
		assertEquals("当前为最新版本", toast());
	}

	@Test
	public void noMoreTipSilencesTheOffer() throws Exception {
		server.setLatestVersion("1.1", APK);
		check();
		clickInDialog(R.id.btn_dialog_no);
		assertTrue(SharedPer.isNoMoreTip());
		check();
		Thread.sleep(1000);
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
