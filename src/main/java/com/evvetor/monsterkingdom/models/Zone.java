/*
 * Zone content: name, unlock requirements, rewards, an image name and two RGB colour triples.
 * Images resolve to drawables by name, tasks are filtered from all Task content by zone_id, and
 * isLocked consults the trainer's TrainerZone record and rank. The current zone id is kept in
 * private shared preferences under the two keys.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.evvetor.util.ZUtils;

import java.util.LinkedList;
import java.util.List;

public class Zone extends Model {

	public static final String PREFERENCE_KEY = "zonePreferenceKey";
	public static final String CURRENT_ZONE_KEY = "currentZone";
	
	public String name;
	public String type;
	
	public String complete_pet_breed;
	
	public int required_zone_id;
	public int required_rank;
	public int difficulty;
	
	public int complete_item_id;
	
	public String image;
	
	public int red;
	public int green;
	public int blue;
	
	public int h_red;
	public int h_green;
	public int h_blue;
	
	public String getImageName() {
		// Keeps only the text before the first dot, e.g. "forest.png" becomes "forest"; a name
		// without a dot is returned whole.
		return image.split("[.]")[0];
	}
	
	public Drawable getImage(Context context) {
		return ZUtils.getDrawableByName(context, String.format("zone_%d", this.id));
	}
	
	public Drawable getLargeImage(Context context) {
		return ZUtils.getDrawableByName(context, getImageName());
	}
	
	public int getBackgroundColor() {
		// Alpha is fixed at 255, and each component is expected in the range 0..255.
		return Color.argb(255, red, green, blue);
	}
	
	public int getHeaderColor() {
		return Color.argb(255, h_red, h_green, h_blue);
	}
	
	public List<Task> getTasks(Context context) {
		List<Task> tasks = new LinkedList<Task>();
		List<Task> allTasks = Model.allContent(context, Task.class);
		for (Task t : allTasks) {
			if (t.zone_id == id) {
				tasks.add(t);
			}
		}
		return tasks;
	}
	
	public int getLowestTaskLevel(Context context) {
		// Starts at 100, so a zone with no tasks reports 100, and levels above 100 can never be
		// returned.
		int level = 100;
		List<Task> tasks = getTasks(context);
		for (Task t : tasks) {
			level = Math.min(t.level, level);
		}
		return level;
	}
	
	public boolean isLocked(Trainer trainer) {
		// A required_zone_id of 0 means no prerequisite, and in that case required_rank is not
		// checked at all.
		if (this.required_zone_id != 0) {
			TrainerZone requiredTrainerZone = TrainerZone.getByZoneId(required_zone_id);
			// Locked until the required zone has been completed at least once; a missing record
			// counts as never completed.
			if (requiredTrainerZone == null || requiredTrainerZone.completion_count <= 0) {
				return true;
			}
			if (this.required_rank > trainer.rank) {
				return true;
			}
		}
		return false;
	}
	
	public static Drawable getCurrentZoneImage(Context context) {
		// Falls back to zone 1 when no current zone has been stored.
		int zoneId = context.getSharedPreferences(Zone.PREFERENCE_KEY, Context.MODE_PRIVATE).getInt(Zone.CURRENT_ZONE_KEY, 1);
		Zone zone = find(context, Zone.class, zoneId);
		return zone.getLargeImage(context);
	}
	
}
