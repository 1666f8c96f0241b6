/*
 * Trainer record for the player or an opponent, with energy that regenerates on the client between
 * server updates. postInit stores the active team ids, saves pets into the shared cache and starts
 * the next-energy timer. currentEnergy, nextEnergyString and intervalToFullEnergy then work from
 * that timer and the server's energy fields. The live arena team is kept apart in
 * SharedPreferences under three fixed keys.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvetor.util.ZLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Trainer extends Model implements Serializable {
	
	public int level;
	public int energy;
	public int money;
	public int tokens;
	public int index;
	public int energy_interval;
	public int energy_rate;
	public int total_energy;
	public int berries;
	public Date nextEnergy;
	public int current_energy;
	public String username;
	public int next_energy_interval;
	public int rank;
	public int icon_id;
	public String status_message;
	public String xp_gain_string;
	public boolean can_feed;
	public int battle_cost;
	public int current_zone_id;
	public int current_pet_id;
	public List<Pet> pets;
	public boolean is_online;
    public int unread_news_count;
    public double rating;
    public boolean recharge_redeemed;
    public boolean blocked;
    public int division;
    
    
    public int getRank(){
		// A rank of 0 falls back to division.
		return rank == 0 ? division: rank ;
	}
    
    @Override
    protected Set<String> doNotDeserialize() {
    	// nextEnergy is kept out of deserialization and set locally by resetNextEnergy in
    	// postInit.
    	Set<String> doNotDeserialize = new HashSet<String>();
    	doNotDeserialize.add("nextEnergy");
    	return doNotDeserialize;
    }
	
    public List<Pet> getPets() {
        List<Pet> pets = new LinkedList<Pet>();
        for (Pet p : Model.getCachedModels(Pet.class)) {
            if (p.trainer_id == this.id) {
                pets.add(p);
            }
        }
        return pets;    
    }
    
    public Rank getRatingRank(Context l) {
        return Rank.getRank(l, this.rank);    
    }

    public void resetNextEnergy() {
		this.nextEnergy = new Date();
		// The next tick lies next_energy_interval seconds from now, e.g. 90 gives now plus 90000
		// ms.
		this.nextEnergy.setTime(this.nextEnergy.getTime() + (this.next_energy_interval * 1000));
    }    
    
    public void postInit(HashMap map) {
        super.postInit(map);
		this.active_team_ids = (List<Integer>)map.get("active_team_ids");
		// An absent list becomes empty, so the null branch in getActiveTeam only fires before
		// postInit.
		if (this.active_team_ids == null)  {
			this.active_team_ids = new ArrayList<Integer>(0);
		}
        if (map.get("pets") != null) {
			saveArray(Pet.class, (List<HashMap>)map.get("pets"));
        }
        if (map.get("active_team") != null) {
			this.active_team = saveArray(Pet.class, (List<HashMap>)map.get("active_team"));
        }
		// With an interval of 0, nextEnergy is left as it was.
		if (this.next_energy_interval != 0) {
		    resetNextEnergy();
		}
    }
    
    public int currentEnergy() {
		if (this.nextEnergy == null) {
		    return this.current_energy;
		} else {
		    if (this.energy_interval == 0) {
		        return this.total_energy;
	        } else {
	            Date now = new Date();
	            // nextEnergy marks the first tick after the server snapshot; before it,
	            // current_energy stands.
	            long secondsSinceRecharge = (now.getTime() - this.nextEnergy.getTime()) / 1000l;
	            if (secondsSinceRecharge < 0) return this.current_energy;
    
	            // The +1 counts the tick at nextEnergy itself. With interval 300, rate 1, current
	            // 5, total 10 and 650 s past nextEnergy, 650 / 300 = 2, plus 1 gives 3 ticks, so 8
	            // energy, capped at total_energy.
	            long ticksSinceRecharge = (secondsSinceRecharge / this.energy_interval) + 1;
	            long energy_diff = ticksSinceRecharge * this.energy_rate;
	            long ret = Math.min(this.current_energy + energy_diff, this.total_energy);
	            return (int)ret;
	        }
        }
    }
    
    public String nextEnergyString() {
        String ret = "";
        if (this.nextEnergy != null) {
            long secondsLeft = (this.nextEnergy.getTime() - (new Date().getTime())) / 1000 ;
            // This branch also covers negative values once the tick time has passed; 125 seconds
            // shows 2:05.
            if (secondsLeft < 60) {
                ret = "less than a minute";
            } else {
                long minutes = secondsLeft / 60;
                long seconds = secondsLeft % 60;
                ret = String.format("%d:%02d", minutes, seconds);
            }
        }
        return ret;
    }
    
	public static final String PET_1 = "petId1";
	public static final String PET_2 = "petId2";
	public static final String PET_3 = "petId3";
	public static final String LIVE_ARENA_TEAM = "LiveArenaTeam";
	
	public List<Integer> active_team_ids;
	private List<Pet> active_team;
	
	public ArrayList<Pet> getActiveTeam() {
		ArrayList<Pet> ret = new ArrayList<Pet>();
		if (this.active_team_ids == null) {
			ZLog.e(this, "getActiveTeam called before postInit? this should not happen.");
		} else {
			// Missing pets are logged and skipped, so the result can be shorter than
			// active_team_ids.
			for (Integer pet_id : this.active_team_ids) {
				Pet pet = Model.load(Pet.class, pet_id);
				if (pet != null) {
					ret.add(pet);
				} else {
					ZLog.e(this, "Expected to have pet ID " + pet_id + ", but didn't find a saved Pet by that ID!");
				}
			}
		}
		return ret;
	}
	
	public static List<Integer> getLiveArenaTeamIds(Context con) {
	    String [] pkeys = {PET_1, PET_2, PET_3};
        SharedPreferences settings = con.getSharedPreferences(LIVE_ARENA_TEAM, 0);
        List<Integer> ret = new ArrayList<Integer>(3);
        for (String key : pkeys) {
            int petId = settings.getInt(key, 0);
            // Unset keys read as 0 and are dropped, so up to three ids come back in key order.
            if (petId > 0) {
                ret.add(petId);
            }
        }
		return ret;
	}
	
	public static ArrayList<Pet> getLiveArenaTeam(Context con) {
	    ArrayList<Pet> ret = new ArrayList<Pet>(3);
	    for (Integer petId : getLiveArenaTeamIds(con)) {
	        Pet pet = Model.load(Pet.class, petId);
	        if (pet != null) {
	            ret.add(pet);
	        }
	    }
	    return ret;
	}
	
	public static void setLiveArenaTeam(Context con, List<Pet> pets) {
	    SharedPreferences settings = con.getSharedPreferences(LIVE_ARENA_TEAM, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    // Clearing first removes ids left from a previous, larger team; a two-pet team leaves
	    // petId3 unset.
	    editor.clear();

	    String [] pkeys = {PET_1, PET_2, PET_3};
	    for (int x = 0; x < pets.size(); x++) {
	        editor.putInt(pkeys[x], pets.get(x).id);
	    }
	    
	    editor.commit();
	}
	
	public Set<Integer> getOwnedBreedIds() {
	    Set<Integer> ret = new HashSet<Integer>();
	    for (Pet p : this.getPets()) {
	        ret.add(p.breed_id);
	    }
	    return ret;
	}
	
	public TrainerIcon getTrainerIcon(Context l) {
	    return icon_id > 0 ? Model.find(l, TrainerIcon.class, icon_id) : null;
	}
	
	public long intervalToFullEnergy() {
		int energyRequired = this.total_energy - this.current_energy;
		// This uses the stored current_energy, not currentEnergy(). Total 10, current 7, rate 2
		// and interval 300 give ceil(3 / 2) = 2 ticks, which is 600000 ms; a rate of 0 gives 0.
		double ticksNeeded = energy_rate > 0 ? Math.ceil((energyRequired * 1.0 / energy_rate)) : 0;
		return (long)(ticksNeeded * energy_interval * 1000);
	}
}
