/*
 * Builds one reward tile: init inflates battle_reward into this view and sets the fonts once, then
 * setAmount and setType write text into the same child views. Callers such as BattleResultsDialog
 * may also swap the picture under R.id.rewardImage.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.views.AutoResizeTextView;

public class BattleReward extends RelativeLayout {
	protected void init(Context context) {
		// Inflating with this view as the root attaches the layout's children here, so the finds
		// below search this view's own children.
		View.inflate(context, R.layout.battle_reward, this);
		
		AutoResizeTextView rewardType = (AutoResizeTextView)findViewById(R.id.rewardType);
		rewardType.setTypeface(BaseActivity.typewriter);
		rewardType.setShadowDisabled(true);
		
		AutoResizeTextView rewardAmount = (AutoResizeTextView)findViewById(R.id.rewardAmount);
		rewardAmount.setShadowDisabled(true);
	}
	
	public BattleReward(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BattleReward(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BattleReward(Context context) {
		super(context);
		init(context);
	}
	
	public void setAmount(String amount) {
		AutoResizeTextView rewardAmount = (AutoResizeTextView)findViewById(R.id.rewardAmount);
		rewardAmount.setText(amount);
	}
	
	public void setType(String type) {
		AutoResizeTextView rewardType = (AutoResizeTextView)findViewById(R.id.rewardType);
		rewardType.setText(type);
	}
}
