package com.evvetor.views;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout around a narrower ViewPager (its first child) that shows the neighbouring pages too:
 * children are not clipped, the container redraws while the pager scrolls, and touches on the
 * neighbouring pages are passed on to the pager.
 */
public class PagerContainer extends FrameLayout {
	protected ViewPager pager;
	protected boolean needsRedraw = false;
	protected Point center = new Point();
	protected Point initialTouch = new Point();

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		pager = (ViewPager) getChildAt(0);
		pager.setOnPageChangeListener(new onPageChangeListener());
	}

	public ViewPager getViewPager() {
		return pager;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		center.set(w / 2, h / 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			initialTouch.set((int) ev.getX(), (int) ev.getY());
		}
		ev.offsetLocation(center.x - initialTouch.x, center.y - initialTouch.y);
		return pager.dispatchTouchEvent(ev);
	}

	/** Keeps the container redrawn while the pager scrolls; replacements should extend it. */
	public class onPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (needsRedraw) {
				invalidate();
			}
		}

		public void onPageSelected(int position) {
			invalidate();
		}

		public void onPageScrollStateChanged(int state) {
			needsRedraw = state != ViewPager.SCROLL_STATE_IDLE;
		}
	}
}
