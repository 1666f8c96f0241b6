/*
 * Buttons form a RelativeLayout chain. The first is pinned to the parent's bottom (Upward) or top,
 * and each later one sits above or below the previous one by id. setExtended shows or hides every
 * button except the first and, when extending, retracts each registered menu.
 */
package com.evvetor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Expanding menu: the first button added toggles the others, which stack out from it in
 * {@link #direction}. Extending it retracts the menus registered with retractWhenExtending.
 */
public class SpringboardButtons extends RelativeLayout {
	public enum Direction { Upward, Downward }

	/**
	 * Read only when a button is added, so set it before the first addButton. Changing it later
	 * does not move existing buttons.
	 */
	public Direction direction = Direction.Upward;
	protected List<View> buttons = new ArrayList<View>();
	protected List<SpringboardButtons> retractees = new ArrayList<SpringboardButtons>();
	protected boolean extended = false;

	public SpringboardButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addButton(View button) {
		if (button.getId() == View.NO_ID) {
			// The button needs an id so the next button's ABOVE or BELOW rule can refer to it.
			button.setId(View.generateViewId());
		}
		addView(button);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
		if (buttons.isEmpty()) {
			lp.addRule(direction == Direction.Upward ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setExtended(!extended);
				}
			});
		} else {
			lp.addRule(direction == Direction.Upward ? ABOVE : BELOW, buttons.get(buttons.size() - 1).getId());
			button.setVisibility(extended ? VISIBLE : GONE);
		}
		buttons.add(button);
	}

	public void retractWhenExtending(SpringboardButtons other) {
		retractees.add(other);
	}

	protected void setExtended(boolean extended) {
		this.extended = extended;
		for (int i = 1; i < buttons.size(); i++) {
			buttons.get(i).setVisibility(extended ? VISIBLE : GONE);
		}
		if (extended) {
			for (SpringboardButtons other : retractees) {
				// Retraction does not cascade, since setExtended(false) retracts nothing. Two
				// menus registered with each other therefore do not loop.
				other.setExtended(false);
			}
		}
	}
}
