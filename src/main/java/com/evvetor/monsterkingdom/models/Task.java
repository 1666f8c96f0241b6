/*
 * Task definition in a zone, with energy cost, money and XP rewards, display colours and scene
 * links. postInit saves any embedded opponent trainer and pets into the shared cache and keeps
 * references to the saved objects. A task counts as a battle when trainer_id is positive.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Task extends Model {

	public String name;
	public int level;
	public int trainer_id;
	public int energy_cost;
	public int total_energy;
	public int money_reward;
	public int xp_reward;
	public int length;
	public int zone_id;
	
	public int red;
	public int green;
	public int blue;
	
	public int h_red;
	public int h_green;
	public int h_blue;
	
	public int life;
	public int mana;
	public int attack;
	
	public String element;
	public int start_scene_id;
	public int end_scene_id;
	
	public List<Pet> pets;
	public Trainer trainer;
	
	public void postInit(HashMap map) {
		// The base fields are set first, and the saved Trainer, not the raw map, is kept.
		super.postInit(map);
		if (map.containsKey("trainer")) {
			this.trainer = Model.save(Trainer.class, (HashMap)map.get("trainer"));
		}
		if (map.containsKey("pets")) {
			List<Pet> newPets = new ArrayList<Pet>();
			List<HashMap> petMaps = (List<HashMap>)map.get("pets");
			for (HashMap petMap : petMaps) {
				Pet pet = Model.save(Pet.class, petMap);
				newPets.add(pet);
			}
			this.pets = newPets;
		}
	}
	
	public static String getContentName() { return "tasks"; }
	public static ArrayList<? extends Model> allContent(Context con) { return Model.allContent(con, Task.class); }

	public static ArrayList<Task> getTasksForZone(Context l, Zone zone) {
		ArrayList<Task> results = new ArrayList<Task>();
		// The cast relies on allContent returning an ArrayList of Task, and zones are matched by
		// id only.
		ArrayList<Task> taskSet = (ArrayList<Task>) allContent(l);
		for (Task t : taskSet) {
			if (t.zone_id == zone.id) {
				results.add(t);
			}
		}
		return results;
 	}
	
	public int getHeaderColor() {
		// Fully opaque colour from components in 0 to 255, e.g. h_red 255, h_green 0 and h_blue 0
		// give opaque red.
		return Color.argb(255, this.h_red, this.h_green, this.h_blue);    	
    }
    
    public int getBackgroundColor() {
    	return Color.argb(255, this.red, this.green, this.blue);
    }
    
    public boolean isBattleTask() { return this.trainer_id > 0; }
}
