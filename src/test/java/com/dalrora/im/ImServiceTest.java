/*
 * Checks, under Robolectric, how IMService, TencentMessage and OrderSend talk to the bound device.
 * It covers what lands in the device's inbox and which toasts, broadcasts and screen starts the
 * device's answers cause. It also covers how a logged-out session and a lost network are handled.
 * Each test starts from ImTestBase's state: USER logged in, DEVICE bound and IMService created. A
 * test then drives the app, or plays the device with im.peerSendText, and runs idle() so
 * main-looper work finishes before it reads im's sent lists or Robolectric's broadcast and toast
 * records.
 */
package com.dalrora.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalrora.activity.action.QueryActivity;
import com.dalrora.util.OrderSend;
import com.dalrora.util.message.PicMessage;
import com.dalrora.util.message.TencentMessage;
import com.dalrora.util.message.TextMessage;
import com.tencent.TIMCallBack;
import com.tencent.TIMFileElem;
import com.tencent.TIMImageElem;
import com.tencent.TIMMessage;
import com.tencent.TIMSoundElem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** IMService, TencentMessage and OrderSend, through the IM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImServiceTest extends ImTestBase {
	/**
	 * Error listener with an empty body; the tests pass it wherever TencentMessage asks for one
	 * and never expect it to act.
	 */
	final TencentMessage.MessageErrorListener noRelogin = () -> {
	};

	/**
	 * True if any broadcast the app has sent since the test began has this action; the whole
	 * recorded list is searched, so an earlier matching broadcast also counts.
	 */
	boolean broadcast(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	/**
	 * Writes the bytes to a new file in the app cache directory and returns it, giving sendVideo
	 * and sendVoice a real path whose bytes end up in the sent element.
	 */
	File file(String name, byte[] data) throws Exception {
		File f = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	@Test
	public void tencentMessageSendsTextPictureVideoAndVoice() throws Exception {
		TencentMessage tm = new TencentMessage(app);
		TextMessage text = new TextMessage();
		text.setMessagedesc("hello");
		tm.sendMessage(text, noRelogin);
		PicMessage pic = new PicMessage();
		pic.setMessagedesc("/sdcard/pic.jpg");
		tm.sendMessage(pic, noRelogin);
		tm.sendVideo(file("v.mp4", new byte[] { 9, 8, 7 }).getPath(), noRelogin);
		tm.sendVoice(file("s.amr", new byte[] { 5, 6 }).getPath(), 3, noRelogin);
		idle();
		// The recorded messages keep send order, so indices 0 to 3 are text, picture, video and
		// voice, while getSentTexts lists only the text one.
		List<TIMMessage> got = im.getSentMessages(DEVICE);
		assertEquals(4, got.size());
		assertEquals(Arrays.asList("hello"), im.getSentTexts(DEVICE));
		// The picture element carries the message description string as its path.
		assertEquals("/sdcard/pic.jpg", ((TIMImageElem) got.get(1).getElement(0)).getPath());
		assertEquals("分享图片成功", ShadowToast.getTextOfLatestToast());
		TIMFileElem video = (TIMFileElem) got.get(2).getElement(0);
		assertTrue(Arrays.equals(new byte[] { 9, 8, 7 }, video.getData()));
		// The video element holds the file's bytes, and its file name is generated with a family_
		// prefix rather than taken from v.mp4.
		assertTrue(video.getFileName().startsWith("family_"));
		TIMSoundElem voice = (TIMSoundElem) got.get(3).getElement(0);
		assertTrue(Arrays.equals(new byte[] { 5, 6 }, voice.getData()));
		assertEquals(3, voice.getDuration());
		// The voice element keeps the bytes and the duration of 3 passed to sendVoice, and the
		// message is sent as USER.
		assertEquals(USER, got.get(3).getSender());
	}

	@Test
	public void tooLongTextIsNotSent() {
		// 342 characters is under 1024, but each of these takes three bytes in UTF-8, 1026 in all,
		// just over; the expected toast therefore shows the limit is checked on an encoded length,
		// not on the character count.
		char[] big = new char[342];
		Arrays.fill(big, '录');
		new TencentMessage(app).sendRobotCode(new String(big), DEVICE, noRelogin);
		assertEquals("消息太长，最多1024个字符", ShadowToast.getTextOfLatestToast());
		assertTrue(sent().isEmpty());
	}

	@Test
	public void orderSendGoesToTheBoundDevice() {
		// OrderSend is called statically and still reaches DEVICE, the id set on the application
		// in setUpIm.
		OrderSend.sendOrder("sound record start");
		assertEquals(Arrays.asList("sound record start"), sent());
	}

	@Test
	public void expiredLoginLogsInAgainAndResends() {
		// Logging out first makes the next send find no logged-in user; the test expects the
		// service to log USER in again and deliver the text to the other peer, and also to
		// broadcast the answer-fail action.
		im.logout(new TIMCallBack() {
			public void onError(int code, String desc) {
			}

			public void onSuccess() {
			}
		});
		service.sendMessage("forceexit", "13900139000");
		idle();
		assertEquals(USER, im.getLoginUser());
		assertEquals(Arrays.asList("forceexit"), im.getSentTexts("13900139000"));
		assertTrue(broadcast("com.dalrora.ACTION_ANSWER_FAIL"));
	}

	@Test
	public void onlyTheBoundDevicesTextsReachTheScreen() {
		final List<String> got = new ArrayList<String>();
		service.setIMsgReceivedListener(got::add);
		// A text from a peer other than the bound device must not reach the listener, so only the
		// reply from DEVICE is collected.
		im.peerSendText("VTR9200other", "deviceState:录音中");
		reply("deviceState:空闲");
		assertEquals(Arrays.asList("deviceState:空闲"), got);
	}

	@Test
	public void deviceAnswersBecomeBroadcasts() {
		reply("robot_online_message");
		assertTrue(broadcast("com.dalrora.activity.ui.MainActivity.ROBOT_ONLINE"));
		reply("no_bind");
		assertTrue(broadcast("com.jc.no_bind"));
		// ok_bind is taken from a peer that is not the bound device and is broadcast with the
		// sender's id as an extra; the last recorded broadcast is read because the earlier ones
		// remain in the list.
		im.peerSendText("VTR9200new001", "ok_bind");
		idle();
		Intent ok = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.jc.ok_bind", ok.getAction());
		assertEquals("VTR9200new001", ok.getStringExtra("com.jc.ok_bind"));
	}

	@Test
	public void forceExitClearsTheDeviceAndOpensTheDeviceList() {
		// forceexit from a peer other than the device clears the stored device id and starts the
		// device list screen.
		im.peerSendText("13900139000", "forceexit");
		idle();
		assertNull(app.getDeviceId_2());
		assertEquals(QueryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lostNetworkIsAnnounced() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a connectivity broadcast must lead the app to send its own
		// unconnected broadcast.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(broadcast("NET_CHANGE_RECEIVER_UNCONNECTION"));
	}
}
