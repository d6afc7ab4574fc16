/*
 * Shows a first-run walkthrough of four welcome images in a ViewPager, with one indicator dot per
 * page beneath it. initView builds the image list, the dots and the adapter, and onPageSelected
 * then recolors the dots and reveals guider_rela on the last page. Tapping the ripple button
 * records the "firstinstall" setting, opens ProductActivity with flag 0 and closes this screen.
 */
package com.dalrora.activity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.activity.action.ProductActivity;
import com.dalrora.adapter.GuiderAdapter;
import com.dalrora.util.ActivityCollector;
import com.dalrora.view.RippleTextView;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	RippleTextView btn_guider_login;
	private ViewPager pager;
	private ImageView[] tips;
	private RelativeLayout guider_rela;
	ArrayList<Integer> views = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		initView();
		addListener();
	}

	private void addListener() {
		btn_guider_login.setOnChangeListener(new RippleTextView.OnChangeListener() {

			@Override
			public void onChange() {
				RmApplication.setSettingBoolean("firstinstall", true);
				Intent intent = new Intent();
				intent.setClass(GuideActivity.this, ProductActivity.class);
				intent.putExtra("flag", 0);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initView() {
		views = createViews();
		guider_rela = (RelativeLayout) findViewById(R.id.guider_rela);
		btn_guider_login = (RippleTextView) findViewById(R.id.btn_guider_login);
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		// There is one dot per image, so adding a drawable in createViews also adds a dot; the
		// first dot starts red to match page 0.
		tips = new ImageView[views.size()];
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(GuideActivity.this);
			// These zero-size params are replaced by the wrap-content params passed to addView
			// below.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.red_poi);
			} else {
				tips[i].setBackgroundResource(R.drawable.white_poi);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;

			layoutParams.bottomMargin = 30;
			group.addView(imageView, layoutParams);
		}

		pager = (ViewPager) findViewById(R.id.viewpager);
		GuiderAdapter adapter = new GuiderAdapter(GuideActivity.this, views);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		pager.setCurrentItem(0);// 初始
	}

	/**
	 * Also assigns the field, so views already holds the same list that initView then stores from
	 * the return value.
	 */
	private ArrayList<Integer> createViews() {
		views = new ArrayList<Integer>();
		views.add(R.drawable.welcome1);
		views.add(R.drawable.welcome2);
		views.add(R.drawable.welcome3);
		views.add(R.drawable.welcome4);
		return views;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// With four pages, positions run 0 to 3, so the modulo leaves them unchanged; position 2
		// makes dot 2 red and the others white.
		int index = position % views.size();

		setImageBackground(index);
		// The literal 3 is the last page only while four images are listed; reaching it shows
		// guider_rela, and swiping back to any earlier page hides it again.
		if (position == 3) {
			guider_rela.setVisibility(View.VISIBLE);
		} else {
			guider_rela.setVisibility(View.GONE);
		}
	}

	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.red_poi);
			} else {
				tips[i].setBackgroundResource(R.drawable.white_poi);
			}
		}
	}

}
