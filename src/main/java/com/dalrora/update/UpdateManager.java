/*
 * Checks for a newer app version through XUtil.queryVersion and reacts on the callback. A non-zero
 * code is only logged; otherwise desc is parsed as JSON with version and url fields. isNewer
 * compares that version with the installed version name. A newer version opens a download dialog
 * unless the user turned tips off; an equal or older one sends the com.action.no_update broadcast.
 */
package com.dalrora.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalrora.RmApplication;
import com.dalrora.http.XUtil;
import com.dalrora.util.AppDialog;
import com.dalrora.util.MyLog;
import com.dalrora.util.SharedPer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查更新：有新版本时提示下载，否则广播 com.action.no_update
 */
public class UpdateManager {
	private Context mContext;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdate() {
		XUtil.queryVersion(new XUtil.PostListener() {
			@Override
			public void code(int code, String desc) {
				// A non-zero code means the query failed and desc holds only the message text;
				// only code 0 carries the JSON body.
				if (code != 0) {
					MyLog.i("update", "检查更新失败 " + desc);
					return;
				}
				try {
					JSONObject json = new JSONObject(desc);
					String version = json.getString("version");
					if (isNewer(version, RmApplication.getInstance().getVersionName())) {
						// Once noSure has set the flag, later checks show nothing at all for newer
						// versions, not even the no_update broadcast.
						if (!SharedPer.isNoMoreTip())
							showDialog(version, json.getString("url"));
					} else {
						mContext.sendBroadcast(new Intent("com.action.no_update"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showDialog(String version, final String url) {
		AppDialog dialog = new AppDialog(mContext, "发现新版本", "最新版本 " + version + "，是否前往下载？");
		dialog.setOnDialogClickListener(new AppDialog.DialogClick() {
			@Override
			public void sure() {
				// The url is handed to whatever app handles ACTION_VIEW for it, normally a
				// browser.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}

			@Override
			public void noSure() {
				SharedPer.setNoMortTip(true);
			}
		});
		dialog.show();
	}

	/** 按点分的数字比较版本号，如 1.10 比 1.9 新 */
	static boolean isNewer(String latest, String current) {
		String[] a = latest.split("\\."), b = current.split("\\.");
		// Parts are compared as numbers, so "1.10" against "1.9" gives 1 = 1, then 10 > 9, which
		// is newer. A missing part counts as 0, so "2" and "2.0" are equal.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}
}
