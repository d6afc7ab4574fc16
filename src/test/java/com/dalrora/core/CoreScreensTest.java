/*
 * Drives the QR code, nickname, swipe-to-close, drag control and video screens through
 * Robolectric. It reads results from views, toasts, activity results and the texts TIMManager
 * recorded as sent. Work that screens hand to other threads is waited for with await, which keeps
 * idling the main looper.
 */
package com.dalrora.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.action.*;
import com.dalrora.service.IMService;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The QR code, nickname, drag control and video play screens. */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {
	/**
	 * The tests share one application object and set only the user and device fields they need.
	 */
	private final RmApplication app = RmApplication.getInstance();

	/** Idles the main looper until the condition holds (work on other threads), at most 20 s. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// The 20 s limit is wall-clock time, since the other threads run in real time.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			// Idling delivers what the worker posted to the main thread, such as a bitmap or a
			// toast.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The final check turns a timeout into a test failure.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Native graphics are needed so the bitmap has real pixels that ZXing can decode.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrScreenShowsCodeOfUserAndDevice() throws Exception {
		app.setUserName("13800138000");
		app.setDeviceId("VTR9200ABC");
		final ImageView code = (ImageView) Robolectric.buildActivity(AddFriendActivity.class).setup().get()
				.findViewById(R.id.two_code);
		await(() -> code.getDrawable() != null);
		Bitmap bm = ((BitmapDrawable) code.getDrawable()).getBitmap();
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		// The pixels are binarised and read back as a QR code.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
		// The code reads "reeman_user:" followed by the user, a slash and the device id.
		assertEquals("reeman_user:13800138000/VTR9200ABC", text);
	}

	@Test
	public void qrScreenWithoutDeviceToastsFromItsWorker() throws Exception {
		Robolectric.buildActivity(AddFriendActivity.class).setup();
		// With no device id set in this test, the worker's message reaches the toast through the
		// main looper.
		await(() -> "您没有绑定的设备呢!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void swipeToTheRightClosesTheScreen() {
		Activity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		long t = SystemClock.uptimeMillis();
		// A press at x=10 and a release at x=300 within 100 ms, with only 10 px of vertical drift,
		// is enough to finish the screen.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 210, 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void nicknameDialogReturnsChineseNickname() {
		BindInfoDialog dialog = Robolectric.buildActivity(BindInfoDialog.class).setup().get();
		((EditText) dialog.findViewById(R.id.editText_bind_name)).setText(" 爸爸 ");
		dialog.findViewById(R.id.btn_bind_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals("爸爸", shadowOf(dialog).getResultIntent().getStringExtra("nickname"));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void nicknameDialogRefusesEmptyAndNonChineseUntilCorrected() {
		BindInfoDialog dialog = Robolectric.buildActivity(BindInfoDialog.class).setup().get();
		dialog.findViewById(R.id.btn_bind_ok).performClick();
		// An empty field only shows a toast.
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.editText_bind_name)).setText("baba");
		dialog.findViewById(R.id.btn_bind_ok).performClick();
		// Latin letters are rejected and the dialog stays open until Chinese text is entered.
		assertEquals("请输入中文", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
		((EditText) dialog.findViewById(R.id.editText_bind_name)).setText("宝宝");
		dialog.findViewById(R.id.btn_bind_ok).performClick();
		assertEquals("宝宝", shadowOf(dialog).getResultIntent().getStringExtra("nickname"));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void dragControlSendsMovesAndStopOnLeaving() {
		// The device id and a logged-in TIMManager with IMService let the pad's moves be sent as
		// texts to that device.
		app.setDeviceId("VTR9200ABC");
		TIMManager.getInstance().reset();
		ServiceController<IMService> service = Robolectric.buildService(IMService.class).create();
		TIMManager.getInstance().login("13800138000", "sig", new TIMCallBack() {
			public void onError(int code, String desc) { }
			public void onSuccess() { }
		});
		ActivityController<RoadpullActivity> screen = Robolectric.buildActivity(RoadpullActivity.class).setup();
		View pad = screen.get().findViewById(R.id.bezierView);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// A move from (100,100) to (130,80) is sent as "dx|dy", here "30|-20".
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 130, 80, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 130, 80, 0));
		// Lifting the finger sends one "0|0", and leaving the screen sends another.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("30|-20", "0|0", "0|0"), TIMManager.getInstance().getSentTexts("VTR9200ABC"));
		service.destroy();
	}

	@Test
	public void videoScreenPlaysUrlAndClosesAtTheEnd() {
		// The URL extra is handed to the VideoView unchanged, and playback is started.
		Intent intent = new Intent(app, VideoPlayActivity.class).putExtra("video_url", "file:///sdcard/reeman/v.mp4");
		VideoPlayActivity screen = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.videoview_message));
		assertEquals("file:///sdcard/reeman/v.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// The completion callback finishes the screen.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(screen.isFinishing());
	}
}
