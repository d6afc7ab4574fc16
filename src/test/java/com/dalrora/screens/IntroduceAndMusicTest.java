/*
 * Covers two screens reached from other screens. One is the feature introduction opened from
 * settings, which shows an image file under BASE_URL or a no-image text. The other is the music
 * player opened from the popup's play button, which plays a file under DownloadMusic.MUSICPATH.
 * Each path is followed as the app takes it: the first screen is tapped, its started intent is
 * read back and the next activity is built from that intent, so the extras passed between screens
 * are checked as well. MediaPlayer creation is observed through ShadowMediaPlayer's create
 * listener, which stores the player in lastPlayer.
 */
package com.dalrora.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.activity.action.SelectPicPopupWindow;
import com.dalrora.activity.ui.SettingActivity;
import com.dalrora.data.AppConfig;
import com.dalrora.fragment.LoaderNewActivity;
import com.dalrora.fragment.music.MusicPlayActivity;
import com.dalrora.util.DownloadMusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Settings' feature introduction and the music popup's play. */
@RunWith(RobolectricTestRunner.class)
public class IntroduceAndMusicTest {
	/**
	 * Set by the create listener; JUnit makes a new instance for each test, so it starts null and
	 * stays null if no player is made.
	 */
	private MediaPlayer lastPlayer;

	/**
	 * Creates missing parent folders before writing, then returns the written file.
	 */
	private static File write(String path, byte[] bytes) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/**
	 * Taps the introduce row in settings, checks that LoaderNewActivity was started, and builds it
	 * from that same intent.
	 */
	private LoaderNewActivity openIntroduceFromSettings() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.set_function_introduce).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(LoaderNewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoaderNewActivity.class, intent).setup().get();
	}

	@Test
	public void introduceShowsTheDownloadedImageAndGoesBack() throws Exception {
		// The image is supplied by copying a drawable from the source tree to the path the screen
		// reads; the relative path resolves against the working directory, which must be the
		// module folder.
		write(AppConfig.BASE_URL + "/reeman/introduce.png",
				Files.readAllBytes(Paths.get("src/main/res/drawable/welcome1.png")));

		LoaderNewActivity loader = openIntroduceFromSettings();
		assertNotNull(((ImageView) loader.findViewById(R.id.iv_loader_introduce)).getDrawable());
		assertEquals(View.GONE, loader.findViewById(R.id.tv_loader_null).getVisibility());
		// goBack takes a View and is called with null here, and must still finish the screen.
		loader.goBack(null);
		assertTrue(loader.isFinishing());
	}

	@Test
	public void introduceWithoutTheImageSaysSo() {
		// The other test may have left the file behind, so it is deleted first.
		new File(AppConfig.BASE_URL + "/reeman/introduce.png").delete();
		LoaderNewActivity loader = openIntroduceFromSettings();
		assertNull(((ImageView) loader.findViewById(R.id.iv_loader_introduce)).getDrawable());
		assertEquals(View.VISIBLE, loader.findViewById(R.id.tv_loader_null).getVisibility());
	}

	private ActivityController<MusicPlayActivity> playFromPopup(String songId) {
		// The popup reads the song under the singid extra and passes it on to the player as
		// songid; both keys are used exactly as written.
		Intent pop = new Intent().putExtra("singid", songId);
		SelectPicPopupWindow popup = Robolectric.buildActivity(SelectPicPopupWindow.class, pop).setup().get();
		popup.findViewById(R.id.btn_take_play).performClick();
		assertTrue(popup.isFinishing());
		Intent intent = shadowOf(popup).getNextStartedActivity();
		assertEquals(MusicPlayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(songId, intent.getStringExtra("songid"));
		return Robolectric.buildActivity(MusicPlayActivity.class, intent).setup();
	}

	private static String text(MusicPlayActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void popupPlayPlaysTheDownloadedSongUntilLeft() throws Exception {
		File song = write(DownloadMusic.MUSICPATH + "song42.mp3", new byte[] { 1, 2, 3 });
		// Registers a 60 s duration for this exact path so the shadow player can prepare and start
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);

		ActivityController<MusicPlayActivity> music = playFromPopup("song42.mp3");
		assertEquals("song42.mp3", text(music.get(), R.id.tv_music_name));
		assertEquals("正在播放", text(music.get(), R.id.tv_music_state));
		MediaPlayer player = lastPlayer;
		assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

		// Leaving the screen must bring the player to END.
		music.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void playingASongThatWasNotDownloadedSaysSo() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
		// With no file at MUSICPATH, the state text is set to the expected message and no
		// MediaPlayer is created.
		ActivityController<MusicPlayActivity> music = playFromPopup("missing.mp3");
		assertEquals("音乐文件不存在", text(music.get(), R.id.tv_music_state));
		assertNull(lastPlayer);
	}
}
