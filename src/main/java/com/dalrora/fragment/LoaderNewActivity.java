/*
 * Reads the image straight from a fixed file under external storage and decodes it on the main
 * thread in onCreate. goBack only finishes the screen, and onDestroy removes it from
 * ActivityCollector.
 */
package com.dalrora.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalrora.R;
import com.dalrora.activity.BaseActivity;
import com.dalrora.data.AppConfig;
import com.dalrora.util.ActivityCollector;

import java.io.File;

/**
 * 功能介绍: shows the introduce image that SplashActivity downloads; without it, a line says so.
 */
public class LoaderNewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loader_new);
		// The path is built from the external storage root, so it only resolves while that storage
		// is available.
		File file = new File(AppConfig.BASE_URL + "/reeman/introduce.png");
		if (file.exists()) {
			((ImageView) findViewById(R.id.iv_loader_introduce))
					.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} else {
			findViewById(R.id.tv_loader_null).setVisibility(View.VISIBLE);
		}
	}

	/** 返回 */
	public void goBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
