/*
 * Tests QueryActivity, which shows the user's devices. Each test first sets up bindings on the
 * test server, then opens the screen and waits until the grid's adapter holds the expected number
 * of devices. Clicks go to views taken fresh from the adapter and to buttons in dialogs. Results
 * are read from the app's stored device and role, server bindings, texts sent over IM, toasts and
 * the next started screen.
 */
package com.dalrora.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.dalrora.R;
import com.dalrora.activity.action.MipcaActivity;
import com.dalrora.activity.action.QueryActivity;
import com.dalrora.activity.action.login.LoginPasswordActivity;
import com.dalrora.activity.ui.MainActivity;
import com.dalrora.http.HttpProcessor;
import com.dalrora.service.IMService;
import com.tencent.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** QueryActivity: the user's devices from the server, switching, unbinding, the empty list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends ServerTestBase {
	static final String OTHER = "13700000000";

	/**
	 * The user name and current device must be set before the screen is built, because building it
	 * starts the query for this user's devices. The wait ends once the adapter count equals
	 * devices.
	 */
	private QueryActivity open(int devices) throws Exception {
		app.setUserName(USER);
		app.setDeviceId(DEVICE);
		final QueryActivity screen = Robolectric.buildActivity(QueryActivity.class).setup().get();
		final GridView grid = (GridView) screen.findViewById(R.id.gv_robot_list);
		waitFor(() -> grid.getAdapter().getCount() == devices);
		return screen;
	}

	/**
	 * Asks the adapter for a fresh view of that row and clicks the child with that id, instead of
	 * looking up the row on screen.
	 */
	private void click(QueryActivity screen, int position, int id) {
		GridView grid = (GridView) screen.findViewById(R.id.gv_robot_list);
		grid.getAdapter().getView(position, null, grid).findViewById(id).performClick();
	}

	/** Unbinds the current device through the confirm dialog; IMService logs in to tell the device. */
	private void unbind(QueryActivity screen) throws Exception {
		app.setUserSig("sig");
		Robolectric.buildService(IMService.class).create();
		click(screen, 0, R.id.btn_unbind);
		// Clears earlier toasts, so toast() then returns the one that follows the confirm click.
		ShadowToast.reset();
		clickInDialog(R.id.btn_diglog_ok);
		assertEquals("解绑成功", toast());
	}

	/**
	 * Clicking the second device's picture makes it the current device, with its role "user". The
	 * one-second idle lets the delayed start of MainActivity happen.
	 */
	@Test
	public void listAndSwitch() throws Exception {
		bind(USER, DEVICE, "admin");
		bind(USER, "VTR9200dev002", "user");
		QueryActivity screen = open(2);
		click(screen, 1, R.id.iv_robot_item);
		assertEquals("VTR9200dev002", app.getDeviceId_2());
		assertEquals("user", app.getAdmin());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(MainActivity.class.getName(), nextName(screen));
	}

	/**
	 * When an admin unbinds, every binding of the device is removed. The other user gets
	 * "forceexit", and the device gets "unbind:" followed by the user's name.
	 */
	@Test
	public void adminUnbindsEveryone() throws Exception {
		bind(USER, DEVICE, "admin");
		bind(OTHER, DEVICE, "user");
		app.setAdmin("admin");
		unbind(open(1));
		assertFalse(server.isBound(USER, DEVICE));
		assertFalse(server.isBound(OTHER, DEVICE));
		assertTrue(TIMManager.getInstance().getSentTexts(OTHER).contains("forceexit"));
		assertTrue(TIMManager.getInstance().getSentTexts(DEVICE).contains("unbind:" + USER));
	}

	/**
	 * When a plain user unbinds, only that user's binding is removed, and the other user is sent
	 * nothing.
	 */
	@Test
	public void userUnbindsOnlyHimself() throws Exception {
		bind(OTHER, DEVICE, "admin");
		bind(USER, DEVICE, "user");
		app.setAdmin("user");
		unbind(open(1));
		assertFalse(server.isBound(USER, DEVICE));
		assertTrue(server.isBound(OTHER, DEVICE));
		assertTrue(TIMManager.getInstance().getSentTexts(OTHER).isEmpty());
		assertTrue(TIMManager.getInstance().getSentTexts(DEVICE).contains("unbind:" + USER));
	}

	/**
	 * The binding is removed on the server after the list is shown. The unbind from the screen
	 * must still report success.
	 */
	@Test
	public void unbindOfADeviceUnboundMeanwhileStillRuns() throws Exception {
		bind(USER, DEVICE, "user");
		app.setAdmin("user");
		QueryActivity screen = open(1);
		HttpProcessor.unBind(USER, DEVICE, new StringBuilder());
		unbind(screen);
	}

	@Test
	public void unreadableListReportsTheFailure() throws Exception {
		// The only device entry in this reply carries nothing but a deviceid, so the grid stays
		// empty and the failure toast is shown.
		serveRaw("{\"statusCode\":0,\"data\":[{\"deviceid\":\"VTR9200dev001\"}]}");
		open(0);
		assertEquals("联网查询失败，请刷新", toast());
	}

	/**
	 * An empty list opens a dialog. "Bind" opens the scanner. "Finish" opens the login screen and
	 * clears the current device, so getDeviceId_2 returns null.
	 */
	@Test
	public void emptyListOffersBindOrLogin() throws Exception {
		QueryActivity screen = open(0);
		clickInDialog(R.id.btn_bind_ok);
		assertEquals(MipcaActivity.class.getName(), nextName(screen));

		screen = open(0);
		clickInDialog(R.id.btn_finish);
		assertEquals(LoginPasswordActivity.class.getName(), nextName(screen));
		assertNull(app.getDeviceId_2());
	}
}
