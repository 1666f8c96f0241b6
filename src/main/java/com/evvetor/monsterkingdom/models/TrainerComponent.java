/*
 * Links a trainer to a component and how many they hold; both lookups are linear scans over
 * Model.getCachedModels(TrainerComponent.class).
 */
package com.evvetor.monsterkingdom.models;

import com.evvetor.monsterkingdom.network.GameService;

import java.util.ArrayList;
import java.util.List;

public class TrainerComponent extends Model {

	/**
	 * Returns the first cached entry with this component_id, whatever its trainer_id, or null when
	 * none matches.
	 */
	public static TrainerComponent findByComponent(int component_id) {
		List<TrainerComponent> tts = Model.getCachedModels(TrainerComponent.class);
		for (TrainerComponent tc : tts) {
			if (tc.component_id == component_id) {
				return tc;
			}
		}
		return null;
	}
	
	public static List<TrainerComponent> userComponents() {
		List<TrainerComponent> tts = Model.getCachedModels(TrainerComponent.class);
		List<TrainerComponent> userComponents = new ArrayList<TrainerComponent>();
		int trainerId = GameService.getUserTrainer().id;
		for (TrainerComponent tc : tts) {
			// Entries with zero or negative quantity are skipped, so only components the user
			// trainer holds at least one of are returned.
			if (tc.trainer_id == trainerId && tc.quantity > 0) {
				userComponents.add(tc);
			}
		}
		return userComponents;
	}
	
	public int component_id;
	public int trainer_id;
	
	public int quantity;
	
}
