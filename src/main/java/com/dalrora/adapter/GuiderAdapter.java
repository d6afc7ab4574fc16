/*
 * Pager adapter that builds one ImageView per drawable id in the list and removes it from the
 * container when the pager drops that page.
 */
package com.dalrora.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 引导页：每页一张图片
 */
public class GuiderAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<Integer> images;

	public GuiderAdapter(Context context, ArrayList<Integer> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so comparing by identity is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(context);
		// FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageResource(images.get(position));
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
