/*
 * Per-trainer progress and completion count for one zone, resolved to its Zone through zone_id.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;

import java.util.List;

public class TrainerZone extends Model {

	public Zone getZone(Context context) {
		return find(context, Zone.class, this.zone_id);
	}
	
	public double progress;
	
	public int completion_count; // number of times this zone has been completed
	
	public int zone_id;
	
	/**
	 * Returns null when the trainer has no record for the zone; Zone.isLocked treats that as never
	 * completed.
	 */
	public static TrainerZone getByZoneId(int zone_id) {
		List<TrainerZone> tzs = Model.getCachedModels(TrainerZone.class);
		for (TrainerZone tz : tzs) {
			if (tz.zone_id == zone_id) {
				return tz;
			}
		}
		return null;
	}
}
