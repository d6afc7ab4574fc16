/*
 * Drives the device-control screens under Robolectric as a user would, tapping views and
 * confirming dialogs, while the bound device answers through im.peerSendText, peerSendSound and
 * peerSendImage. Each tap is followed by idle(), after which lastSent() gives the command the
 * device received. Most steps therefore pair a tap and a check of the sent command with a device
 * reply and a check of the views. ImTestBase supplies the shared state: USER logged in, DEVICE
 * bound and IMService created. The helpers read text, visibility and the resource an ImageView was
 * built from, and confirm the latest dialog.
 */
package com.dalrora.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.activity.action.AddFriendActivity;
import com.dalrora.activity.action.CallOutActivity;
import com.dalrora.activity.action.RoadpullActivity;
import com.dalrora.activity.action.login.LoginPasswordActivity;
import com.dalrora.activity.ui.MainActivity;
import com.dalrora.activity.ui.RecordActivity;
import com.dalrora.activity.ui.RecordFilesActivity;
import com.dalrora.activity.ui.RecordSettingActivity;
import com.dalrora.activity.ui.SettingActivity;
import com.dalrora.activity.ui.VideoActivity;
import com.dalrora.data.AppConfig;
import com.dalrora.service.IMService;
import com.dalrora.util.SharedPer;
import com.dalrora.view.SlidingMenu;
import com.mul.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The device-control screens, the device played through the IM stand-in's peer side. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ImTestBase {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Each tap is followed by idle(), so work posted by the click, such as the IM send, has run
	 * before the test checks lastSent().
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * Returns the drawable resource id the ImageView's current drawable was created from, so
	 * selected and unselected icons can be told apart by their R.drawable ids.
	 */
	static int drawable(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Presses OK on the most recently shown dialog, then drains the main looper so the dialog's
	 * action has run before the next assertion.
	 */
	static void dialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_diglog_ok).performClick();
		idle();
	}

	@Test
	public void mainScreenShowsDeviceStateGoesOfflineAndExits() throws Exception {
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The label shows DEVICE without its VTR9200 prefix.
		assertEquals("当前连接：abc123", text(a, R.id.main_con_name));
		reply("deviceState:录音中");
		assertEquals("录音笔状态：录音中", text(a, R.id.tv_state));
		// With no further reply, the state turns offline by itself; waitFor polls for up to 15 s
		// because that timeout runs on Timer threads, and the offline toast is checked only
		// afterwards.
		assertTrue(waitFor(() -> text(a, R.id.tv_state).equals("录音笔状态：离线")));
		assertEquals("录音笔离线", ShadowToast.getTextOfLatestToast());

		SlidingMenu menu = (SlidingMenu) a.findViewById(R.id.slidiing_menu);
		// Opening the side menu and then pressing back closes the menu instead of finishing the
		// screen.
		click(a, R.id.iv_main_list);
		assertTrue(menu.getToggle());
		a.onBackPressed();
		assertFalse(menu.getToggle());
		assertFalse(a.isFinishing());
		// entries and screens are matched by index, since tapping entries[i] must start
		// screens[i], so both arrays need the same order and length.
		int[] entries = { R.id.ll_menu_change, R.id.ll_menu_files, R.id.ll_menu_call, R.id.ll_menu_roadpull,
				R.id.ll_menu_qrcode, R.id.ll_menu_setting };
		Class<?>[] screens = { RecordSettingActivity.class, RecordFilesActivity.class, CallOutActivity.class,
				RoadpullActivity.class, AddFriendActivity.class, SettingActivity.class };
		for (int i = 0; i < entries.length; i++) {
			click(a, entries[i]);
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}

		// Confirmed exit logs out of IM, clears the device id, empties the saved password and
		// starts the password login screen.
		click(a, R.id.ll_menu_exit);
		dialogOk();
		assertNull(im.getLoginUser());
		assertNull(app.getDeviceId_2());
		assertEquals("", app.getPassword());
		assertEquals(LoginPasswordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recordControlFollowsTheDevice() throws Exception {
		// Every media source reports a 500 ms duration with no preparation delay, so whatever the
		// screen plays back can be prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().windowFocusChanged(true).get();
		// The same start button sends start, then pause, then restart, following the state the
		// device last reported; the shown state and file text are checked after each reply, for
		// example fileName:rec001:WAV giving file rec001 and format WAV.
		click(a, R.id.iv_record_start);
		assertEquals("sound record start", lastSent());
		reply("fileName:rec001:WAV");
		assertEquals("正在录音", text(a, R.id.tv_record_state));
		assertEquals("文件：rec001 格式：WAV", text(a, R.id.tv_record_name));
		click(a, R.id.iv_record_start);
		assertEquals("sound record pause", lastSent());
		reply("sound record pause");
		assertEquals("暂停录音", text(a, R.id.tv_record_state));
		click(a, R.id.iv_record_start);
		assertEquals("sound record restart", lastSent());
		reply("sound record restart");
		assertEquals("正在录音", text(a, R.id.tv_record_state));

		click(a, R.id.iv_listen_record);
		assertEquals("sound record listen", lastSent());
		reply("sound record listen");
		assertEquals(View.VISIBLE, shown(a, R.id.rl_play_loading));
		// After the listen answer the loading view shows; a voice message from the device is then
		// saved as exactly one file in SOUNDS_CACHE_DIR, and the play button appears.
		im.peerSendSound(DEVICE, new byte[] { 1, 2, 3, 4 }, 2);
		idle();
		assertEquals(1, new File(Constant.SOUNDS_CACHE_DIR).list().length);
		assertEquals(View.VISIBLE, shown(a, R.id.iv_play_record));
		click(a, R.id.iv_listen_record);
		assertEquals("sound record listenoff", lastSent());
		reply("sound record listenoff");
		assertEquals(View.INVISIBLE, shown(a, R.id.rl_play_loading));

		// Once stop is confirmed, the listen button is removed from the layout.
		click(a, R.id.iv_record_complete);
		assertEquals("sound record stop", lastSent());
		reply("sound record stop");
		assertEquals("录音完成", text(a, R.id.tv_record_state));
		assertEquals(View.GONE, shown(a, R.id.iv_listen_record));

		// A Recording status restores the screen from the device's report: 75 seconds shows as
		// 01:15, and the trailing pause gives the paused state.
		reply("Recording:rec002:MP3:75:pause");
		assertEquals("暂停录音", text(a, R.id.tv_record_state));
		assertEquals("01:15", text(a, R.id.tv_record_time));
		// A Videoing status hands the whole message to VideoActivity in the RECORD_MSG extra and
		// finishes the record screen.
		reply("Videoing:v002.mp4:5");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Videoing:v002.mp4:5", next.getStringExtra("RECORD_MSG"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void recordScreenClosedBeforeTheListenOffAnswerEndsCleanly() {
		ActivityController<RecordActivity> screen = Robolectric.buildActivity(RecordActivity.class).setup();
		click(screen.get(), R.id.iv_listen_record);
		reply("sound record listen");
		click(screen.get(), R.id.iv_listen_record);
		// Reads the screen's private mMediaPlayer by reflection, so renaming that field breaks
		// this test; the listenoff tap gets no reply, and destroying the screen must still bring
		// the player to END.
		MediaPlayer player = ReflectionHelpers.getField(screen.get(), "mMediaPlayer");
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void controlScreensOpenedBeforeTheServiceTakeItUpAtTheFirstTap() {
		// The service is destroyed before the screens are built and a new one is created
		// afterwards; the first taps must still reach the device and the reply must update the
		// record screen, though the new service is not kept in the service field.
		service.onDestroy();
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
		RecordSettingActivity format = Robolectric.buildActivity(RecordSettingActivity.class).setup().get();
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
		Robolectric.buildService(IMService.class).create();
		click(record, R.id.iv_record_start);
		assertEquals("sound record start", lastSent());
		reply("fileName:rec001:WAV");
		assertEquals("正在录音", text(record, R.id.tv_record_state));
		click(format, R.id.rl_nr);
		assertEquals("record type NR", lastSent());
		click(video, R.id.iv_video_start);
		assertEquals("video record start", lastSent());
	}

	@Test
	public void settingsWithoutTheServiceStillExit() {
		// With no service running, the location tap must not crash and exit must still finish the
		// screen.
		service.onDestroy();
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(a, R.id.set_robot_location);
		click(a, R.id.set_exit);
		dialogOk();
		assertTrue(a.isFinishing());
	}

	@Test
	public void videoControlShowsTheDevicesImages() throws Exception {
		VideoActivity a = Robolectric.buildActivity(VideoActivity.class).setup().get();
		click(a, R.id.iv_video_start);
		assertEquals("video record start", lastSent());
		reply("videoName:v001.mp4");
		assertEquals("正在录像", text(a, R.id.tv_video_state));
		assertEquals("v001.mp4", text(a, R.id.tv_video_name));

		click(a, R.id.iv_look);
		assertEquals("video record look", lastSent());
		reply("video record look");
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// An 8 by 8 JPEG sent while looking replaces the logo with the frame view.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpg);
		im.peerSendImage(DEVICE, jpg.toByteArray());
		idle();
		assertEquals(View.VISIBLE, shown(a, R.id.iv_video_fps));
		assertEquals(View.GONE, shown(a, R.id.rl_video_logo));
		click(a, R.id.iv_look);
		assertEquals("video record lookoff", lastSent());
		reply("video record lookoff");
		// lookoff hides the frame view again, and a confirmed stop later removes the look button.
		assertEquals(View.GONE, shown(a, R.id.iv_video_fps));

		click(a, R.id.iv_video_start);
		assertEquals("video record stop", lastSent());
		reply("video record stop");
		assertEquals("录像完成", text(a, R.id.tv_video_state));
		assertEquals(View.GONE, shown(a, R.id.iv_look));
	}

	@Test
	public void recordFormatIsSetByTheDevicesAnswer() {
		RecordSettingActivity a = Robolectric.buildActivity(RecordSettingActivity.class).setup().get();
		// PCM is the selected format when the screen opens.
		assertEquals(R.drawable.isselected, drawable(a, R.id.iv_pcm));
		for (String f : new String[] { "NR", "HP", "SP", "LP", "PCM" }) {
			String k = f.toLowerCase();
			// Row and icon ids are looked up by name as rl_ or iv_ plus the lowercase format, so
			// the layout must keep that naming; getIdentifier returns 0 for an unknown name, and
			// the click would then fail on a null view.
			click(a, a.getResources().getIdentifier("rl_" + k, "id", a.getPackageName()));
			assertEquals("record type " + f, lastSent());
			reply("record type:" + f);
			// After the device's answer, the lowercase format is stored under recordformatter, the
			// toast confirms it and that format's icon becomes selected.
			assertEquals(k, com.dalrora.RmApplication.getSettingString("recordformatter"));
			assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.isselected, drawable(a, a.getResources().getIdentifier("iv_" + k, "id", a.getPackageName())));
		}
		// PCM is set last, so the earlier LP choice must show as unselected again.
		assertEquals(R.drawable.isnull, drawable(a, R.id.iv_lp));
	}

	@Test
	public void settingsGpsMediaFolderLocationRequestAndExit() throws Exception {
		// Fine location is granted before the screen starts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5);
		fix.setLongitude(113.9);
		// While GPS is on, a fix is sent as location:latitude,longitude; after it is turned off,
		// the 23.0 fix must not be sent, so the last text is still the first fix.
		click(a, R.id.togg_gps);
		assertTrue(SharedPer.isGps());
		shadowOf(lm).simulateLocation(fix);
		assertEquals("location:22.5,113.9", lastSent());
		click(a, R.id.togg_gps);
		assertFalse(SharedPer.isGps());
		fix.setLatitude(23.0);
		shadowOf(lm).simulateLocation(fix);
		assertEquals("location:22.5,113.9", lastSent());

		// A file is created under BASE_URL/reeman/image so the media-folder delete has something
		// to remove; waitFor polls up to 15 s for it to disappear.
		final File media = new File(AppConfig.BASE_URL + "/reeman/image/a.jpg");
		media.getParentFile().mkdirs();
		new FileOutputStream(media).close();
		click(a, R.id.set_function_del);
		dialogOk();
		assertTrue(waitFor(() -> !media.exists()));

		click(a, R.id.set_robot_location);
		assertEquals("robot_location_remind", lastSent());

		// Confirmed exit from settings logs out, clears the device, makes IMService stop itself
		// and finishes the screen.
		click(a, R.id.set_exit);
		dialogOk();
		assertNull(im.getLoginUser());
		assertNull(app.getDeviceId_2());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(a.isFinishing());
	}
}
