/*
 * A clickable TextView whose background is wrapped in a ripple. On each click it runs the normal
 * click handling, then calls the change listener if one is set.
 */
package com.dalrora.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 点击时有水波纹的 TextView，点击后回调 OnChangeListener.onChange()
 */
public class RippleTextView extends TextView {
	private OnChangeListener onChangeListener;

	public RippleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		// The ripple is black at alpha 0x33, about 20 %. The old background stays as the content.
		// The opaque white mask lets the ripple fill the whole view.
		setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), getBackground(),
				new ColorDrawable(Color.WHITE)));
	}

	@Override
	public boolean performClick() {
		// Any OnClickListener runs first, and onChange follows on every click whether one exists
		// or not.
		boolean handled = super.performClick();
		if (onChangeListener != null) {
			onChangeListener.onChange();
		}
		return handled;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		onChangeListener = listener;
	}

	public interface OnChangeListener {
		void onChange();
	}
}
