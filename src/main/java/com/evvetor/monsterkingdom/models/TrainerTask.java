/*
 * Per-trainer state of one task, covering completion, progress, counts and earnings. getByTaskId
 * finds a record among the cached models, and getByZoneId joins each cached record to its Task
 * content to filter by zone.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TrainerTask extends Model {

	public Task getTask(Context context) {
		return find(context, Task.class, this.task_id);
	}
	
	// updates
	public boolean completed;
	public int progress;
	
	public int completion_count;
	public int xp_earned;
	public int money_earned;
	
	// lookups
	public int task_id;
	
	/**
	 * Linear scan that returns the first match, or null.
	 */
	public static TrainerTask getByTaskId(int taskId) {
		List<TrainerTask> tts = Model.getCachedModels(TrainerTask.class);
		for (TrainerTask t : tts) {
			if (t.task_id == taskId) {
				return t;
			}
		}
		return null;
	}
	
	public static ArrayList<TrainerTask> getByZoneId(Context context, int zoneId) {
		ArrayList<TrainerTask> trainerTasks = new ArrayList<TrainerTask>();
		for (TrainerTask t : Model.getCachedModels(TrainerTask.class)) {
			// Every cached task_id must have Task content here, since zone_id is read from the
			// result without a null check.
			Task task = Model.contentForKey(context, Task.class, t.task_id);
			if (task.zone_id == zoneId) {
				trainerTasks.add(t);
			}
		}
		return trainerTasks;
	}
}
