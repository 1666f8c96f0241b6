/*
 * A card for a purchasable or owned item that shows its picture and, optionally, its cost with a
 * currency icon on a rounded background that can switch to a highlight colour. An owned item is
 * reduced to its Buyable through getItem. update reads everything from that buyable, so a buyable
 * must be set before update runs. showCost is read only inside update, so changing it takes effect
 * at the next setBuyable or setOwnedItem.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Buyable;
import com.evvetor.monsterkingdom.models.OwnedItem;
import com.evvetor.views.RoundedRelativeLayout;

public class ItemView extends FrameLayout
{
	protected OwnedItem ownedItem;
	protected Buyable buyable;
	/**
	 * Fill colour captured from the inflated layout in init, so setHighlighted(false) restores
	 * whatever the layout defined.
	 */
	protected int initialBackgroundColor;
	public boolean showCost = true;

	public ItemView(Context context)
	{
		super(context);

		init();
	}

	public ItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public ItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}

	protected void init()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.item, this, true);
		RoundedRelativeLayout roundRect = (RoundedRelativeLayout)findViewById(R.id.layout);
		initialBackgroundColor = roundRect.getFillColor();
	}

	public void setBuyable(Buyable buyable)
	{
		this.buyable = buyable;
		update();
	}

	public Buyable getBuyable()
	{
		return buyable;
	}

	/**
	 * Also replaces buyable with the owned item's definition, so getBuyable afterwards returns
	 * that definition.
	 */
	public void setOwnedItem(OwnedItem ownedItem)
	{
		this.ownedItem = ownedItem;
		buyable = ownedItem.getItem(getContext());
		update();
	}

	public OwnedItem getOwnedItem()
	{
		return ownedItem;
	}

	protected void update()
	{
		TextView cost = (TextView) findViewById(R.id.cost);
		// Typeface and glow shadow are reapplied on every update.
		cost.setTypeface(BaseActivity.markerFelt);
		cost.setShadowLayer(5, 0, 0, Color.WHITE);

		if (showCost)
		{
			ImageView currency = (ImageView) findViewById(R.id.currency);
			cost.setText(String.valueOf(buyable.getCost()));
			currency.setImageDrawable(buyable.getCostDrawable(getContext()));
			currency.setVisibility(VISIBLE);
		}
		else
		{
			// With showCost false, the whole currency square is removed from layout rather than
			// only its contents.
			View currencySquare = findViewById(R.id.currencySquare);
			currencySquare.setVisibility(GONE);
		}

		ImageView image = (ImageView) findViewById(R.id.image);
		image.setImageDrawable(buyable.getDrawable(getContext()));

		postInvalidate();
	}

	public void setHighlighted(boolean highlighted)
	{
		RoundedRelativeLayout roundRect = (RoundedRelativeLayout)findViewById(R.id.layout);
		if (highlighted)
		{
			// Opaque light green used as the highlight.
			roundRect.setFillColor(Color.argb(255, 211, 255, 190));
		}
		else
		{
			roundRect.setFillColor(initialBackgroundColor);
		}
		// Both the rounded layout and this card are invalidated so the new fill colour is drawn.
		roundRect.invalidate();
		invalidate();
	}
}
