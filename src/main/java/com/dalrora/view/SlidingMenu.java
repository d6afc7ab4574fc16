/*
 * A FrameLayout whose first child, the menu, stays hidden until toggle shows it. toggle also
 * slides the second child right by the menu's width, and a second call reverses both.
 */
package com.dalrora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：第一个子视图是菜单（靠左，自定宽度），第二个是内容。
 * toggle() 打开时内容右移露出菜单，再次调用则收回。
 */
public class SlidingMenu extends FrameLayout {
	private boolean isOpen;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The menu starts hidden, and isOpen starts false to match.
		getChildAt(0).setVisibility(View.INVISIBLE);
	}

	/** 打开或关闭菜单 */
	public void toggle() {
		isOpen = !isOpen;
		View menu = getChildAt(0);
		menu.setVisibility(isOpen ? View.VISIBLE : View.INVISIBLE);
		// With a 240 px wide menu, the content slides 240 px in 200 ms. Before layout the width is
		// 0, so nothing moves.
		getChildAt(1).animate().translationX(isOpen ? menu.getWidth() : 0).setDuration(200);
	}

	/** 菜单是否打开 */
	public boolean getToggle() {
		return isOpen;
	}
}
