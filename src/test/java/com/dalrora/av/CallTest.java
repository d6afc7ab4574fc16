/*
 * Drives the incoming, outgoing and monitor call screens through Robolectric, with AvServer's peer
 * playing the device DEVICE. Checks are made on three things: the ordered text messages the device
 * received, such as "invite USER family"; the sounds played, told apart by their start offset in
 * the apk; and which screen each step starts. setUp resets shared static state and logs the user
 * in. Each screen opened through open() is kept so tearDown can destroy them newest first.
 */
package com.dalrora.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.action.CallInActivity;
import com.dalrora.activity.action.CallOutActivity;
import com.dalrora.activity.action.CallOutMoniActivity;
import com.dalrora.activity.ui.MainActivity;
import com.dalrora.service.IMService;
import com.mul.AvActivity;
import com.mul.SubstituteActivity;
import com.mul.Util;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import avserver.AvServer;

/** Video calls: the incoming, outgoing and monitor call screens with the device played by AvServer's peer side. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * The incoming-call tests expect the room Util.changeNum(USER), derived from this number.
	 */
	private static final String USER = "13800000001";
	private static final String DEVICE = "VTR9200001";
	private RmApplication app;
	private AvServer.Peer device;
	/**
	 * tearDown destroys every controller in this list. A test that destroys a screen itself
	 * removes it first, so it is not destroyed twice.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/** Where each sound played starts in the apk, so an asset is known by its offset. */
	private final List<Long> played = new ArrayList<>();

	/** A phone whose camera can't be opened. */
	@Implements(Camera.class)
	public static class NoCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("no camera");
		}
	}

	@Before
	public void setUp() {
		// These are static fields, so they keep values from the previous test in the same JVM
		// unless cleared here.
		AvServer.reset();
		TIMManager.getInstance().reset();
		RmApplication.hasCreateRoom = 0;
		RmApplication.IsMonitor = false;
		app = RmApplication.getInstance();
		app.setUserName(USER);
		app.setUserSig("sig");
		app.setDeviceId(DEVICE);
		// The callback ignores both outcomes; the tests only need the context started for USER.
		app.getMulQavsdkControl().startContext(null, USER, "sig", new TIMCallBack() {
			public void onError(int code, String desc) {
			}

			public void onSuccess() {
			}
		});
		// The peer's received() lists, in order, the messages the app sent to this device.
		device = AvServer.peer(DEVICE);
		// Every file-descriptor data source is named "asset@offset" and its offset is logged. The
		// asset() method reads the same offset, so a sound can be compared by its start position
		// in the apk.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			played.add(offset);
			return "asset@" + offset;
		});
		// Every source is reported as 100 ms long with no preparation delay, so players can
		// prepare and finish within a short idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Robolectric.buildService(IMService.class).create();
		// Runs the work that login and service creation posted before any test starts.
		idle();
	}

	@After
	public void tearDown() {
		// Newest first, the order in which a back stack closes.
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).destroy();
		}
		// Drops the offset transform so it does not reach other test classes.
		DataSource.reset();
	}

	/**
	 * openFd gives a descriptor into the apk; its start offset is what the transform in setUp
	 * logged for that asset.
	 */
	private long asset(String name) throws Exception {
		try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
			return fd.getStartOffset();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() takes the screen through create, start and resume; the controller is kept for
	 * tearDown.
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		screens.add(controller);
		return controller;
	}

	/**
	 * Opens the ringing screen directly with the device's identifier, without device.invite, so
	 * the device has received nothing until the user answers.
	 */
	private ActivityController<CallInActivity> ring() {
		return open(CallInActivity.class, new Intent(app, CallInActivity.class).putExtra("identifier", DEVICE));
	}

	/** Opens a calling screen and lets its invite go out (1 s delay, then 1 s on its thread). */
	private <T extends Activity> T dial(Class<T> c) throws Exception {
		T screen = open(c, new Intent(app, c)).get();
		// Advancing the clock 1 s fires the delayed invite. Joining syncThread then waits for the
		// thread that sends it, and the last idle delivers what that thread posted back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((Thread) ReflectionHelpers.getField(screen, "syncThread")).join();
		idle();
		return screen;
	}

	/** The device calls, the user accepts: the call screen opens on the user's room. */
	private AvActivity acceptCall(int room) {
		assertTrue(device.invite(USER, "family"));
		idle();
		// The ringing screen is started from the application, not from an activity, so it is read
		// from the application's shadow.
		Intent in = shadowOf(app).getNextStartedActivity();
		assertEquals(CallInActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(DEVICE, in.getStringExtra("identifier"));
		ActivityController<CallInActivity> callIn = open(CallInActivity.class, in);
		callIn.get().findViewById(R.id.btn_video_accept).performClick();
		idle();
		// Accepting sends "arrive" and then "accept" with the room, in that order.
		assertEquals(Arrays.asList("arrive " + USER, "accept " + USER + " " + room), device.received());
		Intent av = shadowOf(callIn.get()).getNextStartedActivity();
		assertEquals(room, av.getIntExtra("relationId", 0));
		assertEquals("in", av.getStringExtra("toavtype"));
		// The ringing screen is paused and stopped as if the call screen covers it.
		callIn.pause().stop();
		// The device is in the room before the call screen opens, so the screen can show it as the
		// peer.
		device.enterRoom(room);
		AvActivity screen = open(AvActivity.class, av).get();
		idle();
		assertEquals("对方：" + DEVICE, ((TextView) screen.findViewById(R.id.av_peer)).getText().toString());
		return screen;
	}

	@Test
	public void incomingCallAcceptedOpensCallScreenUntilDeviceLeaves() {
		// The incoming call uses the user's own room, derived from the phone number.
		AvActivity screen = acceptCall(Util.changeNum(USER));
		// The device leaving the room ends the call; the screen finishes with RESULT_OK.
		device.exitRoom();
		idle();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void callerCancelDuringCallEndsCallScreen() {
		AvActivity screen = acceptCall(Util.changeNum(USER));
		device.cancel(USER);
		idle();
		assertTrue(screen.isFinishing());
		// Ending the call on a cancel still sends the "members" message with the room number.
		assertTrue(device.received().contains("members " + Util.changeNum(USER)));
	}

	@Test
	public void incomingCallRingsAndIsRefused() throws Exception {
		CallInActivity callIn = ring().get();
		// Ringing plays exactly one sound, incoming.ogg.
		assertEquals(Arrays.asList(asset("incoming.ogg")), played);
		callIn.findViewById(R.id.btn_video_jietong_guaduan).performClick();
		idle();
		assertEquals(Arrays.asList("refuse " + USER), device.received());
		assertTrue(callIn.isFinishing());
	}

	@Test
	public void incomingCallUnansweredIn15sIsRefused() {
		// The 15 s timeout is not waited for; its task is run directly.
		CallInActivity callIn = ring().get();
		((TimerTask) ReflectionHelpers.getField(callIn, "closeTask")).run();
		idle();
		assertEquals(Arrays.asList("refuse " + USER), device.received());
		assertTrue(callIn.isFinishing());
	}

	@Test
	public void incomingCallCancelledByCaller() {
		CallInActivity callIn = ring().get();
		device.cancel(USER);
		idle();
		assertTrue(callIn.isFinishing());
		// A cancelled ring still answers the device with "refuse".
		assertTrue(device.received().contains("refuse " + USER));
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void incomingCallWithoutCameraAsksForPermissionOrDeclines() {
		CallInActivity callIn = ring().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no camera, ringing shows the permission warning at once.
		assertEquals("权限警告", ((TextView) dialog.findViewById(R.id.text_error_dialog_title)).getText().toString());
		dialog.findViewById(R.id.btn_diglog_ok).performClick();
		// OK opens the system settings page for this app.
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
				shadowOf(callIn).getNextStartedActivity().getAction());
		// Cancel then declines the call, and the device gets "refuse".
		dialog.findViewById(R.id.btn_diglog_cancel).performClick();
		idle();
		assertEquals(Arrays.asList("refuse " + USER), device.received());
		assertTrue(callIn.isFinishing());
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void incomingCallWithoutCameraCanStillBeAccepted() {
		CallInActivity callIn = ring().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_diglog_ok).performClick();
		// Takes the settings intent off the queue, so the next started intent read below is the
		// call screen's.
		shadowOf(callIn).getNextStartedActivity();
		callIn.findViewById(R.id.btn_video_accept).performClick();
		idle();
		assertEquals(AvActivity.class.getName(), shadowOf(callIn).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void outgoingCallHungUpTwiceAndClosedInItsFirstSecondSendsNoInvite() {
		ActivityController<CallOutActivity> callOut = open(CallOutActivity.class, new Intent(app, CallOutActivity.class));
		// This test destroys the screen itself, so it is taken out of the list tearDown destroys.
		screens.remove(callOut);
		callOut.get().findViewById(R.id.video_main_weijitong_guaduan).performClick();
		callOut.get().findViewById(R.id.video_main_weijitong_guaduan).performClick();
		callOut.pause().stop().destroy();
		// Three seconds covers the 1 s invite delay and the send that follows, so a late invite
		// would already show up here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(device.received().toString().contains("invite"));
	}

	@Test
	public void outgoingCallAcceptedThenHungUp() throws Exception {
		// The role given here becomes the last word of the invite.
		app.setUserrole("family");
		CallOutActivity callOut = dial(CallOutActivity.class);
		// Dialing also sends one "robot_online_message" text to the device over TIM.
		assertEquals(Arrays.asList("robot_online_message"), TIMManager.getInstance().getSentTexts(DEVICE));
		assertEquals(Arrays.asList("invite " + USER + " family"), device.received());
		assertEquals(Arrays.asList(asset("outgoing.ogg")), played);
		// The device accepts into room 4321 and enters it before the looper runs, so the screen
		// starts the call at once.
		device.accept(USER, 4321);
		device.enterRoom(4321);
		idle();
		Intent av = shadowOf(callOut).getNextStartedActivity();
		assertEquals(AvActivity.class.getName(), av.getComponent().getClassName());
		assertEquals("out", av.getStringExtra("toavtype"));
		AvActivity screen = open(AvActivity.class, av).get();
		assertEquals("对方：" + DEVICE, ((TextView) screen.findViewById(R.id.av_peer)).getText().toString());
		screen.findViewById(R.id.av_hangup).performClick();
		// The call screen's result is handed back to the calling screen by hand. The hang-up
		// finishes the call screen, and its result then closes the caller.
		shadowOf(callOut).receiveResult(av, shadowOf(screen).getResultCode(), null);
		idle();
		assertTrue(callOut.isFinishing());
		// The last message the device gets is "members" with the call's room.
		assertEquals("members 4321", device.received().get(device.received().size() - 1));
	}

	@Test
	public void outgoingCallRefused() throws Exception {
		CallOutActivity callOut = dial(CallOutActivity.class);
		device.refuse(USER);
		idle();
		assertTrue(callOut.isFinishing());
	}

	@Test
	public void outgoingCallUnansweredIn20sPlaysBusyPromptThenCancels() throws Exception {
		CallOutActivity callOut = dial(CallOutActivity.class);
		// The device's text is delivered before the timeout runs.
		TIMManager.getInstance().peerSendText(DEVICE, "robot_online_message");
		idle();
		((TimerTask) ReflectionHelpers.getField(callOut, "task")).run();
		// One second lets the busy prompt start before checking that it was the last sound played.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(asset("man_mang.mp3"), (long) played.get(played.size() - 1));
		assertTrue(device.received().contains("cancel " + USER));
		assertTrue(callOut.isFinishing());
	}

	@Test
	public void monitorCallOpensCallScreen() throws Exception {
		CallOutMoniActivity moni = dial(CallOutMoniActivity.class);
		// The monitor invite ends with the role "friend".
		assertEquals(Arrays.asList("invite " + USER + " friend"), device.received());
		// The hang-up button of the monitor calling screen starts disabled.
		assertFalse(moni.findViewById(R.id.video_main_weijitong_guaduan).isEnabled());
		// Unlike the plain outgoing call, no enterRoom is needed before the call screen is
		// started.
		device.accept(USER, 99);
		idle();
		Intent av = shadowOf(moni).getNextStartedActivity();
		assertEquals(AvActivity.class.getName(), av.getComponent().getClassName());
		AvActivity screen = open(AvActivity.class, av).get();
		screen.findViewById(R.id.av_hangup).performClick();
		shadowOf(moni).receiveResult(av, Activity.RESULT_OK, null);
		idle();
		assertTrue(moni.isFinishing());
	}

	@Test
	public void monitorCallHungUpBeforeItsInviteSendsNone() throws Exception {
		ActivityController<CallOutMoniActivity> moni = open(CallOutMoniActivity.class, new Intent(app, CallOutMoniActivity.class));
		moni.get().findViewById(R.id.video_main_weijitong_guaduan).performClick();
		// Pausing right after the click, before the 1 s delay passes, must leave nothing to send.
		moni.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((Thread) ReflectionHelpers.getField(moni.get(), "syncThread")).join();
		idle();
		assertFalse(device.received().toString().contains("invite"));
		// No sound at all is played when the invite never goes out.
		assertTrue(played.isEmpty());
	}

	@Test
	public void monitorCallAcceptedIntoRoomZeroClosesWithoutEnteringIt() throws Exception {
		CallOutMoniActivity moni = dial(CallOutMoniActivity.class);
		// Room 0 closes the monitor screen, and no call screen is started.
		device.accept(USER, 0);
		idle();
		assertTrue(moni.isFinishing());
		assertEquals(null, shadowOf(moni).getNextStartedActivity());
		screens.get(0).pause(); // the closing screen ends its 7 s countdown
	}

	@Test
	public void monitorCallUnansweredPlaysBusyPromptThenCloses() throws Exception {
		CallOutMoniActivity moni = dial(CallOutMoniActivity.class);
		((TimerTask) ReflectionHelpers.getField(moni, "task")).run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(asset("man_mang.mp3"), (long) played.get(played.size() - 1));
		assertTrue(device.received().contains("cancel " + USER));
		assertTrue(moni.isFinishing());
		screens.get(0).pause(); // the closing screen ends its 7 s countdown
	}

	@Test
	public void monitorEntryOfTheMainScreenOpensSubstituteScreenThatARefusalEnds() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class)).get();
		// The monitor menu entry only has its start intent checked; a fresh monitor screen is then
		// dialed through dial().
		main.findViewById(R.id.ll_menu_monitor).performClick();
		assertEquals(CallOutMoniActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		CallOutMoniActivity moni = dial(CallOutMoniActivity.class);
		device.accept(USER, 99);
		idle();
		Intent av = shadowOf(moni).getNextStartedActivity();
		// After the main screen's monitor entry, the accepted call opens SubstituteActivity
		// instead of the AvActivity seen in monitorCallOpensCallScreen.
		assertEquals(SubstituteActivity.class.getName(), av.getComponent().getClassName());
		SubstituteActivity screen = open(SubstituteActivity.class, av).get();
		// A refusal from the device also ends a call that is already open.
		device.refuse(USER);
		idle();
		assertTrue(screen.isFinishing());
	}
}
