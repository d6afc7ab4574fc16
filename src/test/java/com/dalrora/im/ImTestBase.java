package com.dalrora.im;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrora.RmApplication;
import com.dalrora.service.IMService;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A logged-in user bound to one device, the IM service running; the device is played through the stand-in's peer side. */
public abstract class ImTestBase {
	static final String USER = "13800138000";
	static final String DEVICE = "VTR9200abc123";
	RmApplication app;
	IMService service;
	TIMManager im = TIMManager.getInstance();

	@Before
	public void setUpIm() {
		app = (RmApplication) RuntimeEnvironment.getApplication();
		im.reset();
		app.setUserName(USER);
		app.setPassword("secret1");
		app.setUserSig("sig-12345");
		app.setDeviceId(DEVICE);
		im.login(USER, app.getUserSig(), new TIMCallBack() {
			public void onError(int code, String desc) {
			}

			public void onSuccess() {
			}
		});
		service = Robolectric.buildService(IMService.class).create().get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device answers with a text. */
	void reply(String text) {
		im.peerSendText(DEVICE, text);
		idle();
	}

	/** The texts the device got, oldest first. */
	List<String> sent() {
		idle();
		return im.getSentTexts(DEVICE);
	}

	String lastSent() {
		List<String> texts = sent();
		return texts.isEmpty() ? null : texts.get(texts.size() - 1);
	}

	/** Waits up to 15 s (Timer threads, worker threads) for a condition checked on the main looper. */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 150; i++) {
			idle();
			if (check.call())
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
