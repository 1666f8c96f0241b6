/*
 * A square badge that draws a level number in white over a level background. From level 30 on it
 * switches to dedicated artwork with no number, unless showLevel asks for the number. Both
 * children are built in code in init and fill the square. onMeasure then re-measures the label at
 * two thirds of the badge so the auto-resizing text sits inside the artwork. setLevel is what
 * changes the display, and it requests a new layout afterwards.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvetor.monsterkingdom.R;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.SquareLayout;

public class LevelBadgeView extends SquareLayout
{
	public static final String TAG = "LevelBadgeView";
	public int level;
	protected ImageView levelImage;
	protected AutoResizeTextView levelLabel;
	/**
	 * Read only inside setLevel, so it must be set before setLevel to affect the artwork chosen.
	 */
	public boolean showLevel = false;

	public LevelBadgeView(Context context)
	{
		super(context);
		init();
	}

	public LevelBadgeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public LevelBadgeView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	protected void init()
	{
		levelImage = new ImageView(getContext());
		levelImage.setImageResource(R.drawable.level);
		levelImage.setScaleType(ImageView.ScaleType.FIT_XY);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		levelImage.setLayoutParams(params);
		// Added first, so the label added next is drawn on top of it.
		addView(levelImage);

		levelLabel = new AutoResizeTextView(getContext());
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		textParams.gravity = Gravity.CENTER;
		levelLabel.setLayoutParams(textParams);
		levelLabel.setBackgroundColor(Color.TRANSPARENT);
		levelLabel.setTextColor(Color.WHITE);
		levelLabel.setGravity(Gravity.CENTER);
		// Single line starting at 20; the auto-resizing label fits the number within its measured
		// box.
		levelLabel.setMaxLines(1);
		levelLabel.setTextSize(20.0f);
		addView(levelLabel);
	}

	public void setLevel(int level)
	{
		this.level = level;
		// Examples: level 29 shows "29" on the plain art; level 30 with showLevel false shows a
		// blank label on level_30 art; level 45 with showLevel true shows "45" on the plain art.
		if (level >= 30 && !showLevel)
		{
			levelLabel.setText("");
			levelImage.setImageResource(R.drawable.level_30);
		}
		else
		{
			levelLabel.setText(String.valueOf(level));
			// The size is reset before resizing, so each new number is fitted starting from the
			// label's reset size.
			levelLabel.resetTextSize();
			levelLabel.resizeText();
			levelImage.setImageResource(R.drawable.level);
		}
		// Triggers onMeasure again so the label is re-measured for the new content.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int myWidth = getMeasuredWidth();
		int myHeight = getMeasuredHeight();

		// The label takes two thirds of the badge in each direction
		int textWidth = MeasureSpec.makeMeasureSpec((int) (myWidth/1.5f), MeasureSpec.EXACTLY);
		int textHeight = MeasureSpec.makeMeasureSpec((int) (myHeight/1.5f), MeasureSpec.EXACTLY);
		// For example, a 90 by 90 badge gives a 60 by 60 label; a width of 100 gives 66 after the
		// cast truncates 66.67.
		levelLabel.measure(textWidth, textHeight);
	}
}
