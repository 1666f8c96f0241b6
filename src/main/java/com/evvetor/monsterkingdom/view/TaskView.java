/*
 * Shows one task as a card row and starts it. The constructors inflate the task layout into this
 * view and wire the go button to the hosting TasksActivity's doTask. setTask fills the text,
 * progress bar, requirement rows and colours from the task and the player's TrainerTask and
 * TrainerZone records. refreshColors and addReqs read the task field, so setTask must run before
 * them. The view's context must be a TasksActivity, or the click handler and didDoTask fail their
 * casts.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.Constants;
import com.evvetor.monsterkingdom.QuestSceneActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.TasksActivity;
import com.evvetor.monsterkingdom.models.SceneEvent;
import com.evvetor.monsterkingdom.models.Task;
import com.evvetor.monsterkingdom.models.TrainerTask;
import com.evvetor.monsterkingdom.models.TrainerZone;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.DarkenOnTouch;
import com.evvetor.views.RoundedHeaderView;
import com.evvetor.views.RoundedProgressBar;
import com.evvetor.views.RoundedRelativeLayout;

public class TaskView extends RoundedRelativeLayout {

	/**
	 * Set only by setTask; null until then.
	 */
	protected Task task;
	protected TextView taskName, energyCost;
	protected AutoResizeTextView money, xp;
	protected DarkenOnTouch darkenOnTouch;
	/**
	 * Public; the tests click it directly.
	 */
	public ImageButton goButton;

	/*************************************************************************/

	public TaskView(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not passed on, so this builds the view exactly as the two-argument
		// constructor does.
		this(context, attrs);
	}

	public TaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TaskView(Context context) {
		// With null attributes, no XML attributes reach RoundedRelativeLayout.
		this(context, null);
	}

	/*************************************************************************/

	protected void init() {
		// Inflate the layout
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this view and the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.task, this, true);

		// Get references to child views
		taskName = (TextView)findViewById(R.id.taskName);
		energyCost = (TextView)findViewById(R.id.energyCost);
		money = (AutoResizeTextView)findViewById(R.id.money);
		xp = (AutoResizeTextView)findViewById(R.id.xp);
		goButton = (ImageButton)findViewById(R.id.goButton);
		darkenOnTouch = new DarkenOnTouch(goButton.getDrawable());
		goButton.setOnTouchListener(darkenOnTouch);
		// A click hands this whole row, not just its task, to TasksActivity.doTask.
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TasksActivity)getContext()).doTask(TaskView.this);
			}
		});
	}

	public void setTask(Task task) {
		this.task = task;

		taskName.setText(task.name);
		// The energy cost is shown as a bare number, while the rewards below get a leading plus,
		// so a reward of 20 shows as "+20".
		energyCost.setText(String.valueOf(task.energy_cost));
		money.setText(String.format("+%d", task.money_reward));
		xp.setText(String.format("+%d", task.xp_reward));

		// Show how many of the task's steps are done
		TrainerTask trainerTask = TrainerTask.getByTaskId(task.id);
		RoundedProgressBar progress = (RoundedProgressBar)findViewById(R.id.progress);
		// Float division gives a fraction: progress 2 of length 5 sets 0.4. With no TrainerTask
		// record, the bar is empty.
		progress.setPercentage(trainerTask == null ? 0 : trainerTask.progress / (float)task.length);

		addReqs();

		refreshColors();
	}

	public Task getTask() {
		return task;
	}

	public void refreshColors() {
		// If the user is done with this task (or zone), gray out the task
		int completed = 0;
		TrainerZone zone = TrainerZone.getByZoneId(task.zone_id);
		// A zone with no record counts as completed zero times.
		if(zone != null) completed = zone.completion_count;
		TrainerTask trainerTask = TrainerTask.getByTaskId(task.id);
		// A task is done when it has been completed more times than its zone. With a zone count of
		// 1, a task count of 2 is done and a count of 1 is not. With no zone record, any
		// completion counts as done.
		boolean done = trainerTask != null && trainerTask.completion_count > completed;

		((RoundedHeaderView)findViewById(R.id.nameHeader)).setFillColor(done ? 0xFF999999 : task.getHeaderColor());
		// Grey fills replace the task's own colours while it is done; otherwise the task's colours
		// are set again, so a later call after progress changes updates the look.
		setFillColor(done ? 0xFF666666 : task.getBackgroundColor());
		for(int id : new int[] { R.id.energyCostBackground, R.id.requirementsBackground, R.id.rewardsBackground })
			((RoundedRelativeLayout)findViewById(id)).setFillColor(done ? 0xFFDCDCDC : 0xFFFFFEDC);
	}

	protected void addReqs() {
		// One requirement row per stat the task asks for
		ViewGroup requirements = (ViewGroup)findViewById(R.id.requirements);
		// Cleared first, so calling setTask again does not stack rows left from the previous task.
		requirements.removeAllViews();
		// Rows appear in this order: level, health, mana, attack.
		addReq(requirements, R.drawable.taskpane_reqicon_level, task.level);
		addReq(requirements, R.drawable.taskpane_reqicon_health, task.life);
		addReq(requirements, R.drawable.taskpane_reqicon_mana, task.mana);
		addReq(requirements, R.drawable.taskpane_reqicon_attack, task.attack);
	}

	private void addReq(ViewGroup requirements, int image, int value) {
		// A requirement of zero or below gets no row.
		if(value <= 0) return;
		// attachToRoot is false, so the row takes layout params from the requirements group, and
		// addView below attaches it.
		View requirement = LayoutInflater.from(getContext()).inflate(R.layout.requirement, requirements, false);
		((ImageView)requirement.findViewById(R.id.requirementImage)).setImageResource(image);
		((TextView)requirement.findViewById(R.id.requirementText)).setText(String.valueOf(value));
		requirements.addView(requirement);
	}

	/*************************************************************************/

	public void didDoTask(Bundle result) {
		// Play the task's scene if it has one; TasksActivity shows the result when it returns (request 7)
		TasksActivity activity = (TasksActivity)getContext();
		// The value is 0 when the result has no scene_id, which routes to the popup.
		int sceneId = result.getInt("scene_id", 0);
		// A scene id that has no scene events also goes straight to the popup.
		if(sceneId > 0 && SceneEvent.getSceneEventsForSceneId(activity, sceneId).size() > 0) {
			Intent intent = new MonsterKingdomIntent(activity, QuestSceneActivity.class);
			intent.putExtra("scene_id", sceneId);
			// The whole result bundle travels with the scene as "data".
			intent.putExtra("data", result);
			activity.startActivityForResult(intent, Constants.SHOW_AFTER_SCENES);
		} else {
			activity.showTaskResultPopup(result);
		}
	}
}
