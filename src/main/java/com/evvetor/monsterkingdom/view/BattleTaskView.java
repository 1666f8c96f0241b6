/*
 * Shows one battle task and starts it: setTask fills the labels, pet slots and colors from a Task,
 * and a tap on the go button asks the hosting TasksActivity to do the task. didDoTask takes the
 * result bundle and either opens a pre-battle scene or hands off to startBattle. init inflates
 * battle_task_view and assigns the inherited child fields that setTask later writes. The context
 * must be a TasksActivity, since both the button and startBattle cast to it.
 */
package com.evvetor.monsterkingdom.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvetor.monsterkingdom.Constants;
import com.evvetor.monsterkingdom.QuestSceneActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.TasksActivity;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.SceneEvent;
import com.evvetor.monsterkingdom.models.Task;
import com.evvetor.monsterkingdom.models.TrainerTask;
import com.evvetor.monsterkingdom.models.TrainerZone;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.DarkenOnTouch;
import com.evvetor.views.RoundedHeaderView;
import com.evvetor.views.RoundedRelativeLayout;

import java.util.List;

public class BattleTaskView extends TaskView {
	private static final String TAG = "BattleTaskView";
	
	/*************************************************************************/
	
	public BattleTaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BattleTaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BattleTaskView(Context context) {
		super(context);
	}

	/*************************************************************************/

	@Override
	protected void init() {
		// Inflate the layout
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.battle_task_view, this, true);
		
		// Get references to child views
		taskName = (TextView)findViewById(R.id.taskName);
		energyCost = (TextView)findViewById(R.id.energyCost);
		money = (AutoResizeTextView)findViewById(R.id.money);
		xp = (AutoResizeTextView)findViewById(R.id.xp);
		goButton = (ImageButton)findViewById(R.id.goButton);
		darkenOnTouch = new DarkenOnTouch(goButton.getDrawable());
		goButton.setClickable(true);
	}
	
	@Override
	public void setTask(Task task) {
		this.task = task;
		
		// Setup task name
		taskName.setText(task.name);
		
		// Setup energy cost
		energyCost.setText(String.valueOf(task.energy_cost));
		
		// Setup rewards
		money.setText(String.format("+%d", task.money_reward));
		xp.setText(String.format("+%d", task.xp_reward));
		
		// Setup go button
		goButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				darkenOnTouch.onTouch(v, event);
				// The darken effect sees every touch event, but the task starts only on release,
				// and only while the button is clickable.
				if(event.getAction() == MotionEvent.ACTION_UP && goButton.isClickable()) {
					// Lock the task button until the posted unlock runs, to prevent double-taps
					goButton.setClickable(false);
					TasksActivity activity = ((TasksActivity)getContext());
					activity.doTask(BattleTaskView.this);
					// The unlock is posted to the button's message queue, so it runs after this
					// touch has been handled rather than right away.
					goButton.post(new Runnable() {
						@Override
						public void run() {
							goButton.setClickable(true);
						}
					});
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
		
		// Add pets
		addPets();
		
		refreshColors();
	}
	
	private void addPets() {
		// Hides all three numbered slots first so pets from a previous task do not linger; then
		// one slot per pet is filled in order, so two pets fill petView1 and petView2 and leave
		// petView3 hidden. Precondition: task.pets has no more entries than there are numbered
		// slots.
		for(int i=1; i<4; i++) {
			PetView petView = (PetView)ZUtils.findViewByString(BattleTaskView.this, String.format("petView%d", i));
			petView.setVisibility(View.INVISIBLE);
		}
		int i=1;
		for(Pet pet : task.pets) {
			PetView petView = (PetView)ZUtils.findViewByString(BattleTaskView.this, String.format("petView%d", i++));
			petView.setPet(pet);
			petView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void refreshColors() {
		// If the user is done with this task (or zone), gray out the task
		int completed = 0;
		TrainerZone zone = TrainerZone.getByZoneId(task.zone_id);
		// With no zone record, completed stays 0, so any recorded completion of the task grays it
		// out.
		if(zone != null) completed = zone.completion_count;
		TrainerTask trainerTask = TrainerTask.getByTaskId(task.id);
		
		RoundedHeaderView nameHeader = (RoundedHeaderView)findViewById(R.id.nameHeader);
		RoundedRelativeLayout rewardsBackground = (RoundedRelativeLayout)findViewById(R.id.rewardsBackground);
		RoundedRelativeLayout energyCostBackground = (RoundedRelativeLayout)findViewById(R.id.energyCostBackground);
		// Grays the task once it has been finished more times than its zone: a zone count of 1
		// with a task count of 2 grays it, while equal counts keep the normal colors.
		if(trainerTask != null && trainerTask.completion_count > completed) {
			// Darken the output
			int darkHeaderColor = Color.argb(255, 153, 153, 153);
			nameHeader.setFillColor(darkHeaderColor);
			int darkFinalColor = Color.argb(255, 102, 102, 102);
			setFillColor(darkFinalColor);
			int darkOtherColor = 0xFFDCDCDC;
			rewardsBackground.setFillColor(darkOtherColor);
			energyCostBackground.setFillColor(darkOtherColor);
		} else {
			// Lighten the output to its usual color
			nameHeader.setFillColor(task.getHeaderColor());
			setFillColor(task.getBackgroundColor());
			int lightOtherColor = 0xFFFFFEDC;
			rewardsBackground.setFillColor(lightOtherColor);
			energyCostBackground.setFillColor(lightOtherColor);
		}
		// Each custom-drawn view is invalidated so it redraws with its new fill color.
		invalidate();
		nameHeader.invalidate();
		rewardsBackground.invalidate();
		energyCostBackground.invalidate();
	}

	@Override
	protected void addReqs() {
		// This task has no requirements
	}

	/*************************************************************************/
	
	@Override
	public void didDoTask(Bundle result) {
		// Check for a scene ID (before a battle)
		// Otherwise, start battle
		int sceneId = result.getInt("scene_id", 0);
		// A missing scene_id reads as 0, and a scene with no events is treated the same way; both
		// go straight to the battle.
		if(sceneId > 0) {
			List<SceneEvent> sceneEvents = SceneEvent.getSceneEventsForSceneId(getContext(), sceneId);
			if(sceneEvents.size() > 0) {
				Activity activity = (Activity)getContext();
				Intent intent = new MonsterKingdomIntent(activity, QuestSceneActivity.class);
				intent.putExtra("scene_id", sceneId);
				intent.putExtra("data", result);
				// The whole result bundle goes along with the scene under "data", with the request
				// code SHOW_BATTLE_SCENES.
				activity.startActivityForResult(intent, Constants.SHOW_BATTLE_SCENES);
			} else {
				startBattle(result);
			}
		} else {
			startBattle(result);
		}
	}
	
	protected void startBattle(Bundle result) {
		// Writes the zone and task ids into the caller's own result bundle before passing it on.
		result.putInt("zone_id", task.zone_id);
		result.putInt("task_id", task.id);
		TasksActivity activity = (TasksActivity)getContext();
		activity.startBattle(result);
	}
}
