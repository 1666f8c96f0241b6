/*
 * Card for one task: it shows the task name and one equally weighted pet card per pet. It also
 * shows a completed look, a different background plus a checkmark, when the trainer's completion
 * count for the task exceeds the zone's. withTask fills the card and returns it for chaining, and
 * it can be called again on the same view to refresh it.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvetor.monsterkingdom.models.Challenge;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Task;
import com.evvetor.monsterkingdom.models.TrainerTask;
import com.evvetor.monsterkingdom.models.TrainerZone;
import com.evvetor.monsterkingdom.view.PracticePetView;
import com.evvetor.monsterkingdom.view.TrainerCard;
import com.evvetor.views.AutoResizeTextView;

public class ChallengeTaskView extends TrainerCard {

	public Task task;

	public ChallengeTaskView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.challenge_task_view, this);
		this.petsLayout = (ViewGroup)findViewById(R.id.taskPetsLayout);
	}

	public ChallengeTaskView withTask(Task task){
		this.task = task;
		// This may be null when the trainer has no record for this task, and the completed look is
		// then skipped.
		TrainerTask trainerTask = TrainerTask.getByTaskId(task.id);

		AutoResizeTextView name = (AutoResizeTextView)findViewById(R.id.taskName);
		name.setText(task.name);

		LinearLayout petslayout = (LinearLayout)findViewById(R.id.taskPetsLayout);
		// Cleared first so that calling withTask again, as ChallengeTasksActivity does after a
		// win, does not add the pet cards twice.
		petslayout.removeAllViews();

		for(Pet p:task.pets){
			PracticePetView petCard = TrainerCard.makePetCard(this.getContext(), p);
			// Zero width with weight 1 splits the row evenly, so three pets each get a third.
			LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			params.weight = 1;
			petCard.setLayoutParams(params);
			petslayout.addView(petCard);
		}

		Challenge challenge = Model.find(this.getContext(), Challenge.class, task.zone_id);
		TrainerZone tz = TrainerZone.getByZoneId(challenge.id);
		// For example, a task completed 2 times in a zone completed once gives 2 > 1, so the
		// checkmark is shown; equal counts skip this branch.
		if(trainerTask != null && trainerTask.completion_count > tz.completion_count){
			((ImageView)findViewById(R.id.background)).setImageResource(R.drawable.challenge_taskpane);
			findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
		}

		return this;
	}



}
