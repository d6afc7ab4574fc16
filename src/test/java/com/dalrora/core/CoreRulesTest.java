/*
 * Checks rules of core classes that screens depend on: which user data removeUserData keeps and
 * drops, phone number checking, the MD5 helper and room numbers, and TimerView's counting and
 * format. Each test works on its own objects.
 */
package com.dalrora.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.dalrora.RmApplication;
import com.dalrora.util.MD5;
import com.dalrora.util.MobileNum;
import com.dalrora.view.TimerView;
import com.mul.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Rules of the core classes that the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void removeUserDataKeepsLoginAndDropsSigAndDevice() {
		RmApplication app = RmApplication.getInstance();
		// A fresh app starts with an empty sig and no device.
		assertEquals("", app.getUserSig());
		assertNull(app.getDeviceId_2());
		app.setUserName("13800138000");
		app.setPassword("pw");
		app.setUserSig("sig12345");
		app.setDeviceId("VTR9200ABC");
		app.setAdmin("admin");
		// setDeviceId writes the id through to the "rm_settings" preferences under "deviceid".
		assertEquals("VTR9200ABC", app.getSharedPreferences("rm_settings", Context.MODE_PRIVATE).getString("deviceid", null));
		// Login name and password survive the removal; sig and admin go back to "" and the device
		// to null.
		app.removeUserData();
		assertEquals("13800138000", app.getUserName());
		assertEquals("pw", app.getPassword());
		assertEquals("", app.getUserSig());
		assertNull(app.getDeviceId_2());
		assertEquals("", app.getAdmin());
	}

	@Test
	public void phoneNumberDigestAndRoomNumberRules() {
		assertTrue(MobileNum.isMobileNum("13800138000"));
		// The check rejects a second digit of 2, ten digits, and any letter.
		assertFalse(MobileNum.isMobileNum("12800138000"));
		assertFalse(MobileNum.isMobileNum("1380013800"));
		assertFalse(MobileNum.isMobileNum("1380013800a"));
		// The digest is lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.MD5("abc"));
		int room = Util.changeNum("13800138000");
		assertTrue(room > 0);
		// The same name always yields the same room, so both sides of a call can derive it.
		assertEquals(room, Util.changeNum("13800138000"));
	}

	@Test
	public void timerCountsOnFromSetTimeAndShowsHoursPastAnHour() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TimerView timer = new TimerView(activity, null);
		// 3599 s shows as 59:59, with no hour field below one hour.
		timer.setCurtime(3599 * 1000);
		assertEquals("59:59", timer.getText().toString());
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds on from 3599 s gives 3601 s, shown as 01:00:01 once past an hour.
		assertEquals("01:00:01", timer.getText().toString());
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After stop(), the text stays put while time passes.
		assertEquals("01:00:01", timer.getText().toString());
		timer.reset();
		// reset() goes back to zero in the short format.
		assertEquals("00:00", timer.getText().toString());
	}
}
