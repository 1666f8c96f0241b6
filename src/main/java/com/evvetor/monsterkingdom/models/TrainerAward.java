/*
 * Links a trainer to an award: getAward resolves award_id through find, and the three public
 * collections hold per-award arena data, percentages and collected/mastered flags.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class TrainerAward extends Model {

	public Award getAward(Context context) {
		return find(context, Award.class, this.award_id);
	}
	
	public int award_id;
	public int trainer_id;
	
	public ArrayList<HashMap<String,Object>> arenaAwards;
	public HashMap<Integer, ArrayList<Integer>> idToPercentage;
	public HashMap<Integer, ArrayList<Boolean>> idToCollectedMastered;
	
}
