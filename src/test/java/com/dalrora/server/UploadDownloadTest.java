package com.dalrora.server;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalrora.R;
import com.dalrora.data.AppConfig;
import com.dalrora.util.DownloadMusic;
import com.dalrora.util.UpdateFile;
import com.dalrora.util.image.ImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The user icon: upload (UpdateFile.pistFileImage) and display (ImageUtil.showImage); DownloadMusic. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadDownloadTest extends ServerTestBase {

	@Test
	public void iconUploadAndDisplay() throws Exception {
		File photo = new File(AppConfig.BASE_URL + "/reeman/update.png");
		photo.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		UpdateFile.pistFileImage(USER);
		waitFor(() -> server.getIcon(USER) != null);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), server.getIcon(USER));

		ImageView icon = new ImageView(app);
		ImageUtil.showImage(USER, icon, R.drawable.robot_icon);
		waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 37);
	}

	@Test
	public void uploadToAServerThatIsDownReportsTheFailure() throws Exception {
		server.stop();
		final String[] result = new String[1];
		UpdateFile.postFile(File.createTempFile("icon", ".png"), "http://api.example:88/tlsuser.php", new UpdateFile.SendListener() {
			public void success() { result[0] = "success"; }
			public void faild() { result[0] = "faild"; }
		});
		assertEquals("faild", result[0]);
	}

	@Test
	public void downloadMusicSavesTheFile() throws Exception {
		File dir = new File(records, DEVICE);
		dir.mkdirs();
		byte[] song = { 9, 8, 7, 6 };
		Files.write(new File(dir, "song.mp3").toPath(), song);
		DownloadMusic.getInstance();
		DownloadMusic.download("http://records.example:88/records/" + DEVICE + "/song.mp3", "song.mp3");
		File saved = new File(DownloadMusic.MUSICPATH + "song.mp3");
		waitFor(() -> saved.length() == song.length);
		assertArrayEquals(song, Files.readAllBytes(saved.toPath()));
	}
}
