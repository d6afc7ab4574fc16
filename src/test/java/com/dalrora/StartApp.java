/*
 * Launches the app from the manifest's launcher intent while an AppServer runs, then follows each
 * screen that the app starts by itself until one starts nothing. Each screen is drawn to a
 * numbered PNG under target/screens, and the last screen reached is printed. The server is started
 * before each test and stopped after it.
 */
package com.dalrora;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import appserver.AppServer;

/**
 * The start: runs the app from the manifest's launcher intent with the server stand-in running, follows
 * each screen that the app opens by itself, saves a picture of each under target/screens and prints
 * the screen it reached. On a fresh install that is the first-run guide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private AppServer server;

	@Before
	public void startServer() throws Exception {
		// The server gets a new, empty temporary directory on each run, so no files carry over
		// from earlier runs.
		server = AppServer.start(88, Files.createTempDirectory("records").toFile());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dalrora");
		assertNotNull("no launcher activity", intent);
		File dir = new File("target/screens");
		dir.mkdirs();
		Activity activity = null;
		// The counter numbers the pictures in the order reached, e.g. 1-<SimpleName>.png, then
		// 2-<SimpleName>.png.
		for (int i = 1; intent != null; i++) {
			// asSubclass throws ClassCastException if the component named in the intent is not an
			// Activity.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(screen, intent).setup().get();
			// Idling runs posted work first, so the picture shows the finished layout and any
			// start posted to the looper is recorded before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			save(activity, new File(dir, i + "-" + activity.getClass().getSimpleName() + ".png"));
			// This takes the next started intent off the queue. Null ends the loop, and only the
			// first of several started screens is followed.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		// The assertNotNull on the launch intent makes the loop run at least once, so activity is
		// set here.
		System.out.println("Reached screen: " + activity.getClass().getName());
		assertNotNull(activity);
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the decor view must have been laid out
		// by setup().
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + activity.getClass().getSimpleName() + " saved to " + file);
	}
}
