/*
 * Lays out adapter views side by side, scrolled by offset pixels. onLayout clamps offset to the
 * content and works out the visible positions [first, last). It rebinds children only when needed,
 * reusing the old ones as convertViews, and places each one at its slot minus offset. Scroll
 * gestures add to offset and request a layout.
 */
package com.evvetor.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list whose children all get the same fixed width and the list's height. Drag to
 * scroll; a tap on a child that doesn't handle it itself is an item click.
 */
public class FixedHorizontalListView extends AdapterView<ListAdapter> {
	protected ListAdapter adapter;
	protected int childWidth;
	/**
	 * Scroll position in pixels, measured from the left edge of item 0.
	 */
	protected int offset = 0;
	protected int first = 0;
	protected boolean dataChanged = true;
	protected float downX;
	protected int touchSlop;

	protected DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}
	};

	protected GestureDetector gestures;

	/**
	 * childWidth starts at 0 and must be set with setChildWidth before an adapter with items is
	 * laid out. Otherwise the integer divisions in onLayout and onSingleTapUp throw
	 * ArithmeticException.
	 */
	public FixedHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which raises offset and brings
				// later items into view.
				offset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Example: with childWidth 100, offset 250 and a tap at x 30, the position is 2
				// and the child index is 2 - first.
				int position = ((int) e.getX() + offset) / childWidth;
				if (position < adapter.getCount()) {
					performItemClick(getChildAt(position - first), position, adapter.getItemId(position));
				}
				return true;
			}
		});
	}

	public void setChildWidth(int childWidth) {
		this.childWidth = childWidth;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		offset = 0;
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		offset = position * childWidth;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = adapter == null ? 0 : adapter.getCount();
		int width = right - left, height = bottom - top;
		// Example: 5 items of width 100 in a 320-pixel view allow an offset from 0 to 180. When
		// the content is narrower than the view, the upper bound is negative and offset becomes 0.
		offset = Math.max(0, Math.min(offset, count * childWidth - width));
		int newFirst = count == 0 ? 0 : offset / childWidth;
		// last is exclusive and rounds up so a partly shown item is included. With offset 150 and
		// width 320, first is 1 and last is (150+320+99)/100 = 5.
		int newLast = count == 0 ? 0 : Math.min(count, (offset + width + childWidth - 1) / childWidth);
		// Children are (re)bound only when the data or the visible range changes, not on every scroll.
		if (dataChanged || newFirst != first || getChildCount() != newLast - newFirst) {
			List<View> old = new ArrayList<View>();
			for (int i = 0; i < getChildCount(); i++) {
				old.add(getChildAt(i));
			}
			removeAllViewsInLayout();
			for (int i = newFirst; i < newLast; i++) {
				// Old children are handed back in order as convertViews, so the adapter can rebind
				// them instead of inflating new ones.
				View child = adapter.getView(i, old.isEmpty() ? null : old.remove(0), this);
				LayoutParams lp = child.getLayoutParams();
				addViewInLayout(child, -1, lp == null ? generateDefaultLayoutParams() : lp, true);
			}
			first = newFirst;
			dataChanged = false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			int x = (first + i) * childWidth - offset;
			child.layout(x, 0, x + childWidth, height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			gestures.onTouchEvent(ev);
		}
		// The down is fed to the detector here so a later scroll has its starting point. Only a
		// move farther than the touch slop from the down point is taken from the children, so
		// plain taps reach them first.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return gestures.onTouchEvent(ev);
	}
}
