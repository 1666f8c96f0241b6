/*
 * Store product record with identifier, price, token count and linked item id; getImage loads the
 * drawable named from the id, e.g. product_3 for id 3.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evvetor.util.ZUtils;

public class ProductIdentifier extends Model {

	public String identifier;
	public String name;
    public int tokens;
    public double price;
    public String description;
    public boolean active;
    public int item_id;
    
    public Drawable getImage(Context l) {
        return ZUtils.getDrawableByName(l, String.format("product_%d", this.id));
    }
}
