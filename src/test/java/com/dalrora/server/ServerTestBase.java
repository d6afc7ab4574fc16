package com.dalrora.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.dalrora.RmApplication;
import com.tencent.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.BindException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import appserver.AppServer;

/** The server stand-in on port 88 with a fresh records folder; helpers to wait for the app's HTTP round trips. */
public abstract class ServerTestBase {
	static final String USER = "13912345678";
	static final String PW = "pass123";
	static final String DEVICE = "VTR9200dev001";
	AppServer server;
	HttpServer raw;
	File records;
	RmApplication app;

	@Before
	public void startServer() throws Exception {
		records = Files.createTempDirectory("records").toFile();
		startAgain();
		app = (RmApplication) RuntimeEnvironment.getApplication();
		TIMManager.getInstance().reset();
	}

	/** Starts on port 88, waiting while another test run holds it. */
	void startAgain() throws Exception {
		for (int i = 0;; i++) {
			try {
				server = AppServer.start(88, records);
				return;
			} catch (BindException e) {
				if (i == 90)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
		if (raw != null)
			raw.stop(0);
	}

	/** In the server's place, one that answers every request with this body. */
	void serveRaw(String body) throws Exception {
		server.stop();
		raw = HttpServer.create(new InetSocketAddress(88), 0);
		raw.createContext("/", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		raw.start();
	}

	void bind(String user, String device, String admin) {
		server.bind(user, device, admin, "family", "小明", "录音笔" + device.substring(7), "男", "3");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s for a condition checked on the main looper. */
	static void waitFor(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (check.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The next screen the activity starts, waiting for it. */
	static Intent next(final Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Clicks the view id of the showing dialog, waiting for that dialog. */
	static Dialog clickInDialog(int id) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static String nextName(Activity activity) throws Exception {
		return next(activity).getComponent().getClassName();
	}

	static String toast() throws Exception {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
