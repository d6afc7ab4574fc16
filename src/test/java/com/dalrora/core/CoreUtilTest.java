/*
 * Drives the utility classes the way the screens use them: file deletion and joining, recording
 * playback, the time picker, the app's dialogs, settings, click feedback, and saving an image
 * received from the device. Callbacks append to events, so each test checks which callbacks ran
 * and in what order. Each test gets a new plain activity as its context and a temporary folder.
 */
package com.dalrora.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.service.IMService;
import com.dalrora.util.*;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.litepal.tablemanager.Connector;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** The utilities, driven the way the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class CoreUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		// A plain resumed Activity is enough as the context for every dialog here.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private File write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fileUtilDeletesTreeAndJoinsFiles() throws Exception {
		File dir = tmp.newFolder("a");
		new File(dir, "b").mkdirs();
		write(new File(dir, "b/c.txt"), "x");
		// A nested tree is removed in one call, and the call returns true.
		assertTrue(FileUtil.deleteDirOrFile(dir.getPath()));
		assertFalse(dir.exists());

		File out = new File(tmp.getRoot(), "out.amr");
		// Files are joined in array order, "abc" then "defgh", giving the 8 bytes "abcdefgh".
		new FileUtil().compound(new String[] { write(tmp.newFile(), "abc").getPath(), write(tmp.newFile(), "defgh").getPath() },
				out.getPath(), new FileUtil.CompListener() {
					public void start() { events.add("start"); }
					public void completion() { events.add("done"); }
					public void filed() { events.add("failed"); }
				});
		assertEquals("abcdefgh", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// On success the listener gets start and completion only; filed() is not called.
		assertEquals(Arrays.asList("start", "done"), events);
	}

	@Test
	public void recordPlayerPlaysAndReportsTheEnd() throws Exception {
		String path = write(tmp.newFile("r.amr"), "sound").getPath();
		// Giving the file 500 ms of media info lets the shadow player prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
		RecordPlayer.setPath(path);
		RecordPlayer.setOnPlayListener(new RecordPlayer.OnPlayListener() {
			public void onStartPlay() { events.add("start"); }
			public void onFinishPlay() { events.add("finish"); }
		});
		RecordPlayer.start();
		// onStartPlay runs at once inside start().
		assertEquals(Arrays.asList("start"), events);
		// One second passes the 500 ms length, so completion fires and onFinishPlay runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("start", "finish"), events);
		// The static player from the first run is kept so its state can be checked after the next
		// start.
		MediaPlayer played = ReflectionHelpers.getStaticField(RecordPlayer.class, "mPlayer");
		RecordPlayer.start();
		// Starting again leaves the earlier player in END, which means it has been released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
	}

	@Test
	public void timePickerGivesThePickedTime() {
		AlertDialog dialog = new TimePickerDialogUtil(activity, new TimePickerDialogUtil.OnSetFinishedListener() {
			public void setFinished(String time) { events.add(time); }
			public void setCancled() { events.add("cancel"); }
		}).dateTimePicKDialog(new EditText(activity));
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.timepicker);
		picker.setHour(7);
		picker.setMinute(30);
		// The positive button reports the picker's current hour and minute.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(Long.parseLong(events.get(0)));
		assertEquals(7, picked.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, picked.get(Calendar.MINUTE));
		// Within 25 hours of now means the date is near the present, not left at the epoch.
		assertTrue(Math.abs(picked.getTimeInMillis() - System.currentTimeMillis()) < 25 * 3600 * 1000L);
	}

	@Test
	public void appDialogRunsSureAndCloses() {
		AppDialog appDialog = new AppDialog(activity, "发现新版本", "是否升级?");
		appDialog.setOnDialogClickListener(new AppDialog.DialogClick() {
			public void sure() { events.add("sure"); }
			public void noSure() { events.add("no"); }
		});
		appDialog.show();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("是否升级?", ((TextView) shown.findViewById(R.id.dialog_content)).getText().toString());
		shown.findViewById(R.id.btn_dialog_yes).performClick();
		assertEquals(Arrays.asList("sure"), events);
		// The yes button runs sure() and then dismisses the dialog.
		assertFalse(shown.isShowing());
	}

	@Test
	public void avalertDialogForwardsCloseAndDismisses() {
		// The app's stored screen width and height are set before the dialog is shown.
		RmApplication.getInstance().setWidthPixels(480);
		RmApplication.getInstance().setHeiPixels(800);
		AvalertDialog av = new AvalertDialog();
		av.setClickLister(new AvalertDialog.MyOnClick() {
			public void myClick() { events.add("close"); }
		});
		av.show(activity);
		Dialog shown = ShadowDialog.getLatestDialog();
		shown.findViewById(R.id.btn_close_id).performClick();
		// The close button only forwards to the listener; dismiss() closes the dialog.
		assertEquals(Arrays.asList("close"), events);
		av.dismiss();
		assertFalse(shown.isShowing());
	}

	@Test
	public void modifidDialogCallsOk() {
		ModifidDialog dialog = new ModifidDialog(activity, R.style.MyDialog);
		dialog.OnDialogCallback(new ModifidDialog.myonClickListener() {
			public void ok() { events.add("ok"); }
			public void no() { events.add("no"); }
		});
		dialog.show();
		// The yes button calls ok() on the registered callback.
		dialog.findViewById(R.id.btn_alter_yes).performClick();
		assertEquals(Arrays.asList("ok"), events);
	}

	@Test
	public void waitDialogShowsTextThenCloses() {
		WaitDialogUtil wait = new WaitDialogUtil(activity);
		wait.show("加载中....");
		Dialog shown = ShadowDialog.getLatestDialog();
		// The text given to show() appears in the wait dialog's label.
		assertEquals("加载中....", ((TextView) shown.findViewById(R.id.tv_dialog_wait)).getText().toString());
		wait.dismiss();
		assertFalse(shown.isShowing());
	}

	@Test
	public void sharedPerKeepsSettings() {
		// GPS is off until set.
		assertFalse(SharedPer.isGps());
		SharedPer.setGps(true);
		SharedPer.setNoMortTip(true);
		assertTrue(SharedPer.isGps());
		assertTrue(SharedPer.isNoMoreTip());
		// The GPS flag is stored under "gpsopen" in the "rm_settings" preferences.
		assertTrue(activity.getSharedPreferences("rm_settings", Context.MODE_PRIVATE).getBoolean("gpsopen", false));
	}

	@Test
	public void viewClickExtraVibratesAndSounds() throws Exception {
		RmApplication.setSettingBoolean("clickVibrate", true);
		RmApplication.setSettingBoolean("clickVoice", true);
		new ViewClickExtra().onClick(new View(activity));
		// With both settings on, a click vibrates for 40 ms.
		assertEquals(40, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// VoiceHelp's sound pool is a private static field, read by reflection to check that
		// R.raw.down played.
		Field pool = VoiceHelp.class.getDeclaredField("sp");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.down));
	}

	@Test
	public void imageFromDeviceIsSavedAsMessageRow() throws Exception {
		RmApplication.getInstance().setDeviceId("VTR9200ABC");
		TIMManager.getInstance().reset();
		// IMService must exist and the user must be logged in for device messages to be handled.
		ServiceController<IMService> service = Robolectric.buildService(IMService.class).create();
		TIMManager.getInstance().login("13800138000", "sig", new TIMCallBack() {
			public void onError(int code, String desc) { }
			public void onSuccess() { }
		});
		idle();
		// peerSendImage must report delivery of the three bytes.
		assertTrue(TIMManager.getInstance().peerSendImage("VTR9200ABC", new byte[] { 1, 2, 3 }));
		idle();
		// Exactly one row appears in MessageTable.
		Cursor c = Connector.getDatabase().rawQuery("select * from MessageTable", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The row's uuid column holds the path of the saved image file, whose bytes must match
		// those sent.
		File saved = new File(c.getString(c.getColumnIndex("uuid")));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(saved.toPath()));
		// The new message is stored as unread, isread 0.
		assertEquals(0, c.getInt(c.getColumnIndex("isread")));
		c.close();
		// The app also announces the message with a "com.jc.msg" broadcast.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.jc.msg".equals(i.getAction())));
		service.destroy();
	}
}
