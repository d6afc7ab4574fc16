/*
 * Shows a QR code for the signed-in user. The image file's path is prepared on the main thread. A
 * worker thread then encodes the user name and the bound device id into an 800x800 image with the
 * robot icon and writes it to that file. On success, it posts the decoding of the file into the
 * ImageView back to the UI thread.
 */
package com.dalrora.activity.action;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.MyToastView;
import com.dalrora.util.QRCodeUtil;
import com.dalrora.view.SwipeBackActivity;

import java.io.File;
import java.io.IOException;

/**
 * 生成二维码
 */
public class AddFriendActivity extends SwipeBackActivity {
	private ImageView two_code;
	private TextView phone_number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code);
		two_code = (ImageView) findViewById(R.id.two_code);
		final String text = "reeman_user:"+RmApplication.getInstance().getUserName();
		
		
		// Creates any missing parent directories and an empty file before the worker writes the
		// image to the same fixed path.
		File file = new File("/sdcard/reeman/qr/icon.jpg");
		if (!file.exists()) {
			// 创建父目录
			file.getParentFile().mkdirs();
			// 创建文件
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String deviceId = RmApplication.getInstance().getDeviceId_2();
				// When no device id is bound, no image is made and only a message is shown.
				if (deviceId == null) {
					MyToastView.getInstance().Toast(AddFriendActivity.this, "您没有绑定的设备呢!");
				} else {
					// The content is the trimmed user string, a slash, then the device id. For
					// example, device id 42 is appended as "/42".
					final boolean success = QRCodeUtil.createQRImage(text.trim() + "/" + deviceId, 800, 800,
							BitmapFactory.decodeResource(getResources(), R.drawable.robot_icon),
							"/sdcard/reeman/qr/icon.jpg");
					if (success) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								two_code.setImageBitmap(BitmapFactory.decodeFile("/sdcard/reeman/qr/icon.jpg"));
							}
						});
					}
				}
			}
		}).start();
	}

	public void goBack(View v) {
		finish();
		overridePendingTransition(R.anim.return_in, R.anim.return_out);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen for any reason finishes it, so it is never resumed from the back
		// stack.
		finish();
		overridePendingTransition(R.anim.return_in, R.anim.return_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(AddFriendActivity.this);
	}
}
