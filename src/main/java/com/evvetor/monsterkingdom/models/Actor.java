/*
 * Named model whose image is the drawable resource named by image_name.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evvetor.util.ZUtils;

public class Actor extends Model
{

	public String name;
	public String image_name;

	public Drawable getDrawable(Context context)
	{

		return ZUtils.getDrawableByName(context, image_name);
	}
}
