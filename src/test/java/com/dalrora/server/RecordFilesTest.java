package com.dalrora.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalrora.R;
import com.dalrora.activity.ui.RecordFilesActivity;
import com.dalrora.data.DeviceInfosModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;

/** RecordFilesActivity: the device's record files on the server (signed requests), playing and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class RecordFilesTest extends ServerTestBase {

	private RecordFilesActivity open() {
		app.setDeviceId(DEVICE);
		return Robolectric.buildActivity(RecordFilesActivity.class).setup().get();
	}

	@Test
	public void listPlayAndDelete() throws Exception {
		File dir = new File(records, DEVICE);
		dir.mkdirs();
		Files.write(new File(dir, "a.wav").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(dir, "b.wav").toPath(), new byte[] { 4 });
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		RecordFilesActivity screen = open();
		GridView grid = (GridView) screen.findViewById(R.id.gv_record_files);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		DeviceInfosModel first = (DeviceInfosModel) grid.getAdapter().getItem(0);
		assertEquals("http://records.example:88/records/" + DEVICE + "/a.wav", first.getPath());

		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		waitFor(() -> first.isPlaying());
		// a tap pauses, the next plays again; at the end another file plays, the icon following
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertFalse(first.isPlaying());
		assertEquals(R.drawable.button_play, icon(grid, 0));
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		waitFor(() -> first.isPlaying());
		assertEquals(R.drawable.button_pause, icon(grid, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(first.isPlaying());
		DeviceInfosModel second = (DeviceInfosModel) grid.getAdapter().getItem(1);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		waitFor(() -> second.isPlaying());

		screen.findViewById(R.id.tv_files_edit).performClick();
		ShadowToast.reset();
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_file_delete).performClick();
		assertEquals("删除成功", toast());
		assertFalse(new File(dir, "b.wav").exists());
		assertEquals(1, grid.getAdapter().getCount());
	}

	private static int icon(GridView grid, int position) {
		ImageView icon = (ImageView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.iv_file_opera_icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void closingWithoutPlayingReleasesThePlayer() {
		app.setDeviceId(DEVICE);
		ActivityController<RecordFilesActivity> screen = Robolectric.buildActivity(RecordFilesActivity.class).setup();
		MediaPlayer player = ReflectionHelpers.getField(screen.get(), "mPlayer");
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void serverDownOffersRetry() throws Exception {
		server.stop();
		RecordFilesActivity screen = open();
		View retry = screen.findViewById(R.id.bt_obtain_file);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals("请检查网络后重试", toast());

		startAgain();
		retry.performClick();
		waitFor(() -> screen.findViewById(R.id.tv_none_files).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, retry.getVisibility());
	}
}
