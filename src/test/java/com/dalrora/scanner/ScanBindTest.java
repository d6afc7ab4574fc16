/*
 * Checks the QR scan screen end to end under Robolectric. A QR code is drawn into a camera preview
 * frame, the screen decodes it and asks a local AppServer about the device, then binds or refuses,
 * telling the device through TIMManager. setUp starts the server on port 88, registers USER, logs
 * in to TIMManager and builds MipcaActivity. It then calls every surfaceCreated callback so the
 * camera opens and previews. Decoding and the server answer finish only after the main looper is
 * idled over time, so tests use waitFor, which idles the looper until a condition holds or 10 s
 * pass. tearDown stops the server and destroys the screen, freeing the port for the next test.
 */
package com.dalrora.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.action.MipcaActivity;
import com.dalrora.activity.action.QueryActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.camera.CameraManager;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import appserver.AppServer;

/** The scan screen: frames with QR codes fed through the camera, the server stand-in and the IM stand-in as the device. */
@RunWith(RobolectricTestRunner.class)
public class ScanBindTest {
	private static final String USER = "13800138000";
	private static final String PW = "secret1";
	private static final String DID = "VTR9200001";

	private AppServer server;
	private ActivityController<MipcaActivity> controller;
	private MipcaActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 88 may still be held by an earlier server, so bind failures are retried once a
		// second, and the failure seen when i is 60, the 61st attempt, is rethrown.
		for (int i = 0; server == null; i++) {
			try {
				server = AppServer.start(88, Files.createTempDirectory("records").toFile());
			} catch (java.net.BindException e) {
				if (i == 60) throw e;
				Thread.sleep(1000);
			}
		}
		server.addUser(USER, AppServer.md5(PW));
		// Every media source gets a 100 ms duration with no preparation delay, so any MediaPlayer
		// the screen prepares has media info.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
		RmApplication app = RmApplication.getInstance();
		app.setUserName(USER);
		app.setPassword(PW);
		app.setUserSig("sig");
		TIMManager.getInstance().reset();
		TIMManager.getInstance().login(USER, "sig", new TIMCallBack() {
			public void onError(int code, String desc) { }
			public void onSuccess() { }
		});
		controller = Robolectric.buildActivity(MipcaActivity.class).setup();
		activity = controller.get();
		SurfaceView preview = activity.findViewById(R.id.preview_view);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Calling surfaceCreated on each registered callback lets the screen open the camera and
		// start preview, which the camera tests rely on.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		server.stop();
		controller.pause().stop().destroy();
	}

	@Test
	public void newDeviceIsBoundAsAdminAndShowsDeviceList() throws Exception {
		// The device must receive unbind and then onbindadmin, both naming USER, and afterwards
		// the screen opens the device list and stores DID as the current device.
		scan("dalrora" + DID);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(QueryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.isBound(USER, DID));
		assertEquals(Arrays.asList("unbind:" + USER, "onbindadmin:" + USER), TIMManager.getInstance().getSentTexts(DID));
		assertEquals(DID, RmApplication.getInstance().getDeviceId_2());
	}

	@Test
	public void deviceAlreadyBoundShowsDialogAndOkScansAgain() throws Exception {
		// DID is already bound to USER as admin, so the scan must show the already-bound dialog
		// and send the device nothing; OK must close it and resume scanning, so the next frame
		// produces a new dialog.
		server.bind(USER, DID, "admin", "family", "小明", DID, "男", "3");
		scan("dalrora" + DID);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("该设备已经被绑定了", ((TextView) dialog.findViewById(R.id.hint_dialog_message)).getText().toString());
		assertTrue(TIMManager.getInstance().getSentTexts(DID).isEmpty());
		dialog.findViewById(R.id.hint_dialog_ok).performClick();
		assertFalse(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		scan("hello");
		waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
	}

	@Test
	public void deviceOfAnotherOwnerIsNotTakenOver() throws Exception {
		// A device bound to another account stays bound only to that account, and nothing is sent
		// to it.
		server.bind("13900000000", DID, "admin", "family", "小明", DID, "男", "3");
		scan("dalrora" + DID);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("该设备已经被绑定了",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint_dialog_message)).getText().toString());
		assertTrue(server.isBound("13900000000", DID));
		assertFalse(server.isBound(USER, DID));
		assertTrue(TIMManager.getInstance().getSentTexts(DID).isEmpty());
	}

	@Test
	public void codeOfNoDeviceShowsItsDialog() throws Exception {
		// A code without the device prefix gets the not-a-device dialog and binds nothing.
		scan("https://example.com/x");
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("该二维码不是绑定机器的二维码",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint_dialog_message)).getText().toString());
		assertFalse(server.isBound(USER, DID));
	}

	@Test
	public void approvalBindsUserAndShowsDeviceList() throws Exception {
		// An ok_bind broadcast carrying DID, as IMService sends when the device approves, makes
		// the screen send onbinduser, show the approval toast and open the device list.
		activity.sendBroadcast(new Intent("com.jc.ok_bind").putExtra("com.jc.ok_bind", DID));
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(QueryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList("onbinduser:" + USER), TIMManager.getInstance().getSentTexts(DID));
		assertEquals("主人已经同意您绑定啦！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void frameWithoutCodeAsksForTheNextFrame() throws Exception {
		// The all-zero frame holds no code; the condition scans again on every round, so it only
		// passes once the screen accepts a later frame and shows the dialog for the non-device
		// text.
		feed(new byte[frameSize()[0] * frameSize()[1] * 3 / 2]);
		waitFor(() -> {
			scan("nothing");
			return ShadowDialog.getLatestDialog() != null;
		});
	}

	@Test
	public void fiveIdleMinutesCloseTheScreen() {
		// Four idle minutes leave the screen open; the fifth closes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingTheScreenReleasesTheCamera() {
		Camera camera = camera();
		assertTrue(shadowOf(camera).isPreviewing());
		controller.pause();
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
		// Returns the screen to the resumed state before tearDown pauses it again.
		controller.resume();
	}

	/**
	 * Reads the camera the screen opened from CameraManager's private camera field by reflection.
	 */
	private static Camera camera() {
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	/**
	 * Frames fed to the screen must match the camera's preview size, read here as width and
	 * height.
	 */
	private static int[] frameSize() {
		Camera.Size size = camera().getParameters().getPreviewSize();
		return new int[] { size.width, size.height };
	}

	/** Feeds a camera frame (NV21, landscape) with a QR code of the text in the middle. */
	private static void scan(String text) throws Exception {
		// An NV21 frame holds w*h luma bytes plus w*h/2 chroma bytes, hence the 3/2. Everything
		// starts at 255, and only luma bytes are then set, 0 for dark modules, centred. For a 640
		// by 480 preview the 200 by 200 code starts at row 140, column 220. A preview under 200 in
		// either side would give negative offsets.
		int w = frameSize()[0], h = frameSize()[1];
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				frame[((h - code.getHeight()) / 2 + y) * w + (w - code.getWidth()) / 2 + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		feed(frame);
	}

	private static void feed(byte[] frame) {
		// Delivers the frame to the preview callback the screen registered, as the camera would.
		shadowOf(camera()).invokePreviewCallback(frame);
	}

	/** Runs the main looper until the condition holds (decoding and the server answer on other threads). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails with timed out after 10 s; the 20 ms sleep between idles gives the screen's other
		// threads time to finish.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
