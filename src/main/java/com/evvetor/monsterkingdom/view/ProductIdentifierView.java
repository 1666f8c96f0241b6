/*
 * Builds a shop tile for one product. The factory inflates the layout, fills in the name,
 * description and price, and makes the product image the buy button. A click hands the whole tile
 * back to the hosting shop activity, which reads the product through getProductIdentifier.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvetor.monsterkingdom.MushroomshopActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.ProductIdentifier;

public class ProductIdentifierView extends FrameLayout {

	protected ProductIdentifier productIdentifier;

	public ProductIdentifierView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.product_identifier, this, true);
	}

	/**
	 * The context must be a MushroomshopActivity because the click handler casts it to one. Any
	 * other context only fails with a ClassCastException on the first tap, not when the tile is
	 * built.
	 */
	public static ProductIdentifierView viewForProductIdentifier(final Context context, ProductIdentifier pi) {
		final ProductIdentifierView view = new ProductIdentifierView(context);
		// The product is stored on the view before any click can fire, so buyProductIdentifier
		// always finds it.
		view.productIdentifier = pi;
		((TextView) view.findViewById(R.id.name)).setText(pi.name);
		((TextView) view.findViewById(R.id.description)).setText(pi.description);
		((TextView) view.findViewById(R.id.price)).setText(String.format("$%.2f", pi.price));

		// The product's picture is its buy button
		ImageButton buyButton = (ImageButton) view.findViewById(R.id.buyButton);
		buyButton.setImageDrawable(pi.getImage(context));
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MushroomshopActivity) context).buyProductIdentifier(view);
			}
		});
		return view;
	}

	public ProductIdentifier getProductIdentifier() {
		return productIdentifier;
	}
}
