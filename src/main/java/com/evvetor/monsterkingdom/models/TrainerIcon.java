/*
 * Trainer icon with unlock text and state; its image is the drawable named icon_ followed by the
 * id, e.g. icon_7 for id 7.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evvetor.util.ZUtils;

public class TrainerIcon extends Model {

	public Drawable getImage(Context context) {
		return ZUtils.getDrawableByName(context, String.format("icon_%d", this.id));
	}
	
	public boolean initially_unlocked;
	
	public String unlock_description;
	
	public boolean unlocked;
	
}
