/*
 * Holds the app's process-wide state. onCreate stores the singleton and opens the private
 * preferences file. It then initialises the image loader, the LitePal database, the IM SDK and one
 * QavsdkControl, in that order. Every static and instance accessor below reads or writes that one
 * preferences file, so login data, the bound device and settings survive restarts. Screen size and
 * the current activity live only in memory. All static helpers dereference instance or settings,
 * so they must not run before onCreate.
 */
package com.dalrora;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.mul.QavsdkControl;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.litepal.LitePal;

/**
 * 应用入口：保存登录信息、绑定的设备和设置（SharedPreferences，重启后仍在），
 * 启动时初始化图片加载、数据库和 IM SDK，并持有唯一的 QavsdkControl。
 */
public class RmApplication extends Application {
	/**
	 * Set in onCreate and never cleared. It is null until then, so getInstance and getContext only
	 * work once the application has been created.
	 */
	private static RmApplication instance;
	private static SharedPreferences settings;
	/** 通话房间的状态，通话界面读写 */
	public static int hasCreateRoom = 0;
	/** 是否为监控通话 */
	public static boolean IsMonitor = false;

	private QavsdkControl mQavsdkControl;
	private Activity currActivity;
	private int widthPixels;
	private int heiPixels;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		settings = getSharedPreferences("rm_settings", MODE_PRIVATE);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		LitePal.initialize(this);
		new SDKHelper().init(this);
		mQavsdkControl = new QavsdkControl(this);
	}

	public static RmApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	/**
	 * Returns def when the key was never written. Writes go through apply, so a value set just
	 * before is already visible here, even before it reaches disk.
	 */
	public static boolean getSettingBoolean(String key, boolean def) {
		return settings.getBoolean(key, def);
	}

	public static void setSettingBoolean(String key, boolean value) {
		// apply commits in memory at once and writes to disk in the background, so the caller
		// never blocks and gets no failure signal.
		settings.edit().putBoolean(key, value).apply();
	}

	/** 未设置时返回 null */
	public static String getSettingString(String key) {
		return settings.getString(key, null);
	}

	public static void setSettingString(String key, String value) {
		settings.edit().putString(key, value).apply();
	}

	public QavsdkControl getMulQavsdkControl() {
		return mQavsdkControl;
	}

	public void setCurrActivity(Activity activity) {
		currActivity = activity;
	}

	public int getWidthPixels() {
		return widthPixels;
	}

	public void setWidthPixels(int widthPixels) {
		this.widthPixels = widthPixels;
	}

	public int getHeiPixels() {
		return heiPixels;
	}

	public void setHeiPixels(int heiPixels) {
		this.heiPixels = heiPixels;
	}

	public String getUserName() {
		// Unlike getSettingString, the username, password, userSig and admin getters default to an
		// empty string, so callers test isEmpty rather than null.
		return settings.getString("username", "");
	}

	public void setUserName(String userName) {
		setSettingString("username", userName);
	}

	public String getPassword() {
		return settings.getString("password", "");
	}

	public void setPassword(String password) {
		setSettingString("password", password);
	}

	/** 从不返回 null，未登录时为空串 */
	public String getUserSig() {
		return settings.getString("usersig", "");
	}

	public void setUserSig(String userSig) {
		setSettingString("usersig", userSig);
	}

	/** 当前设备 id（带 VTR9200 前缀） */
	public void setDeviceId(String deviceId) {
		// A null deviceId removes the key, because SharedPreferences treats a null value as a
		// remove. getDeviceId_2 then returns null again, which is what IMService relies on for
		// forceexit.
		setSettingString("deviceid", deviceId);
	}

	/** 未绑定时返回 null */
	public String getDeviceId_2() {
		// IMService and DevAdapter compare senders and device ids against this exact stored
		// string, prefix included.
		return getSettingString("deviceid");
	}

	public String getAdmin() {
		return settings.getString("admin", "");
	}

	public void setAdmin(String admin) {
		setSettingString("admin", admin);
	}

	public void setNickname(String nickname) {
		setSettingString("nickname", nickname);
	}

	public String getUserrole() {
		// Goes through getSettingString, so it returns null rather than an empty string when no
		// role was saved.
		return getSettingString("userrole");
	}

	public void setUserrole(String userrole) {
		setSettingString("userrole", userrole);
	}

	public void setUsericon(String usericon) {
		setSettingString("usericon", usericon);
	}

	public void setChildname(String childname) {
		setSettingString("childname", childname);
	}

	public void setChildAge(String childAge) {
		setSettingString("childage", childAge);
	}

	public void setChildSex(String childSex) {
		setSettingString("childsex", childSex);
	}

	/** 清除签名和当前设备的信息，保留用户名和密码 */
	public void removeUserData() {
		// All nine removals share one editor and one apply, so they are cleared together.
		// Afterwards getUserSig and getAdmin return empty strings, and getDeviceId_2 and
		// getUserrole return null.
		SharedPreferences.Editor editor = settings.edit();
		for (String key : new String[] { "usersig", "deviceid", "admin", "nickname", "userrole", "usericon",
				"childname", "childage", "childsex" }) {
			editor.remove(key);
		}
		editor.apply();
	}

	public String getVersionName() {
		try {
			// Flag 0 asks for no extra package data. A NameNotFoundException yields an empty
			// string instead of propagating.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
