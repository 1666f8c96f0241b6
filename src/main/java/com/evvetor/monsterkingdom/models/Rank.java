/*
 * Rank definition with name, description and rating. Images are named from the id, so id 7 loads
 * rank_7 and rank_large_7, and getRank looks a rank up by id in the cached content.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evvetor.util.ZUtils;

public class Rank extends Model {

	public String name;
	public String description;
	public int rating;
	
	public Drawable getImage(Context l) {
        return ZUtils.getDrawableByName(l, String.format("rank_%d", this.id));
    }
	
	public Drawable getLargeImage(Context l) {
        return ZUtils.getDrawableByName(l, String.format("rank_large_%d", this.id));
    }
	
	public static Rank getRank(Context l, int rank_id) {
		return (Rank) Model.allContentDict(l, Rank.class).get(rank_id);
	}
}
