/*
 * Screen that lists a zone's tasks, where finishing tasks unlocks more and drives a scripted
 * tutorial. Once the trainer is ready, onUserTrainerReady loads trainer tasks through
 * gameInterface and fills the tasks and trainerTasks lists that TasksAdapter reads. doTask sends a
 * task to the service, then refreshes rows, zone progress and visibility. Battle results come back
 * through onActivityResult, are queued and are shown in onResume. presentTutorial maps the current
 * tutorial step to a highlighted task or a back-button arrow, and didClosePopup advances the step
 * when the matching task's result dialog closes.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Task;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.TrainerTask;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.BattleResultsDialog;
import com.evvetor.monsterkingdom.view.BattleTaskView;
import com.evvetor.monsterkingdom.view.NewPetDialog;
import com.evvetor.monsterkingdom.view.TaskPetCard;
import com.evvetor.monsterkingdom.view.TaskView;
import com.evvetor.monsterkingdom.view.TrainerEnergy;
import com.evvetor.monsterkingdom.view.TrainerMoney;
import com.evvetor.monsterkingdom.view.TrainerMushrooms;
import com.evvetor.monsterkingdom.view.ZDialog;
import com.evvetor.monsterkingdom.view.ZoneProgressView;
import com.evvetor.util.ZLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TasksActivity extends BaseActivity {

    /**
     * Slides the zone progress view up over the task list in show and back down in hide. The
     * constructor posts to tasksLayout, so it must run after that field is set. height and
     * statusBarHeight stay 0 until the posted runnable runs, and a show or hide before then moves
     * the view by zero.
     */
    protected class TasksActivityZoneProgressViewDelegate implements ZoneProgressView.ZoneProgressViewDelegate, Serializable {
        ZoneProgressView progressView;
        int height;
        int statusBarHeight;

        public TasksActivityZoneProgressViewDelegate() {
            progressView = (ZoneProgressView) findViewById(R.id.zoneProgress);

            // Posting defers the reads until after layout, when getHeight returns measured sizes
            // instead of 0.
            tasksLayout.post(new Runnable() {
                @Override
                public void run() {
                    height = tasksLayout.getHeight();
                    final View statusBar = findViewById(R.id.statusBar);
                    statusBarHeight = statusBar.getHeight();
                }
            });
        }

        @Override
        public void show() {
            // Moves the view up by the list's height. For example, with height 800 the view
            // travels from offset 0 to -800 over 500 ms.
            Animation slideUp = new TranslateAnimation
                    (TranslateAnimation.ABSOLUTE, 0,
                            TranslateAnimation.ABSOLUTE, 0,
                            TranslateAnimation.ABSOLUTE, 0,
                            TranslateAnimation.ABSOLUTE, -height);
            slideUp.setDuration(500);
            // With fill disabled the view snaps back when the animation ends, and the listener
            // then makes the new position permanent through layout params.
            slideUp.setFillAfter(false);
            slideUp.setFillEnabled(false);
            slideUp.setFillBefore(false);

            slideUp.setAnimationListener(new ZAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    progressView.clearAnimation();

                    // Fills the parent with a top margin equal to the measured status bar height,
                    // so the expanded view sits just under the status bar.
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    p.setMargins(0, statusBarHeight, 0, 0);
                    progressView.setLayoutParams(p);
                    progressView.requestLayout();
                }
            });

            progressView.startAnimation(slideUp);
            // The list is hidden and made unclickable while the progress view covers it.
            tasksLayout.setVisibility(View.INVISIBLE);
            tasksLayout.setClickable( false );
        }

        @Override
        public void hide() {
            // Mirror of show: slides down by the same height, then restores wrap-content params.
            Animation slideDown = new TranslateAnimation
                    (TranslateAnimation.ABSOLUTE, 0,
                            TranslateAnimation.ABSOLUTE, 0,
                            TranslateAnimation.ABSOLUTE, 0,
                            TranslateAnimation.ABSOLUTE, height);
            slideDown.setDuration(500);
            slideDown.setFillAfter(false);
            slideDown.setFillEnabled(false);
            slideDown.setFillBefore(false);

            slideDown.setAnimationListener(new ZAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    progressView.clearAnimation();

                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Aligning to the top of progressViewHack and to the parent's bottom fixes the
                    // collapsed view's position and size.
                    p.addRule(RelativeLayout.ALIGN_TOP, R.id.progressViewHack);
                    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    progressView.setLayoutParams(p);
                    progressView.requestLayout();
                }
            });

            progressView.startAnimation(slideDown);
            // The list becomes visible and clickable when the slide starts, not when it ends.
            tasksLayout.setVisibility(View.VISIBLE);
            tasksLayout.setClickable( true );
        }

    }

    /**
     * Adapter over the activity's tasks list. Its two view types let ListView recycle battle rows
     * and plain task rows separately.
     */
    protected class TasksAdapter extends BaseAdapter {
        
        /**
         * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() minus
         * 1.
         */
        static final int BATTLE_TASK = 0, TASK = 1;

        /**
         * Shows only a prefix of the zone's tasks: one more than the number of trainer tasks with
         * at least one completion, capped at the task count. For example, 6 tasks with 2 completed
         * trainer tasks show 3 rows, and with all 6 completed they show 6. No rows are shown until
         * trainerTasks is loaded.
         */
        @Override
        public int getCount() {
            int tasks = TasksActivity.this.tasks.size();
            if (TasksActivity.this.trainerTasks != null) {
                int complete = 0;
                for (TrainerTask tt: trainerTasks)
                    if (tt.completion_count > 0)
                        complete++;

                return Math.min(
                        complete + 1,
                        tasks);
            } else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return TasksActivity.this.tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return TasksActivity.this.tasks.get(position).id;
        }

        /**
         * A non-empty pets list marks a battle row; this test must agree with the class chosen in
         * getView.
         */
        @Override
        public int getItemViewType (int position) {
            final Task task = TasksActivity.this.tasks.get(position);
            return (task.pets != null && task.pets.size() > 0) ?
                    BATTLE_TASK :
                    TASK;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            TaskView ret;
            final Task task = TasksActivity.this.tasks.get(position);

            List<Pet> pets = task.pets;
            if (pets != null && pets.size() > 0) {
                // A BattleTaskView is also a TaskView, so the exact class is compared rather than
                // using instanceof, to keep a recycled battle row from being reused for a plain
                // task and the reverse.
                if (convertView != null &&
                        convertView.getClass().equals( BattleTaskView.class ))
                    ret = (BattleTaskView)convertView;
                else
                    ret = new BattleTaskView(TasksActivity.this);
            } else {
                if (convertView != null &&
                        convertView.getClass().equals( TaskView.class ))
                    ret = (TaskView)convertView;
                else
                    ret = new TaskView(TasksActivity.this);
            }

            ret.setTask(task);
            // Every row gets the shared height computed in onCreate.
            ret.setLayoutParams(taskLayoutParams);

            // The go button is re-enabled on every bind. Below, the row whose task id equals
            // tutorialTaskId gets its go button highlighted, and every other row clears any
            // highlight animation, because recycled rows can still carry it.
            ret.goButton.setClickable( true );

            // highlight the tutorial cell
            if (ret.getTask().id == tutorialTaskId)
                highlight(ret.findViewById(R.id.goButton));
            else
                ret.findViewById(R.id.goButton).clearAnimation();

            return ret;
		}

		/**
		 * Must match the two type values BATTLE_TASK and TASK.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean hasStableIds() {
			// Ids come from task ids in getItemId.
			return true;
		}

		@Override
		public boolean isEmpty() {
			// Reports false even while getCount is 0 before trainer tasks load.
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}
    	
    }

	public static final String TAG = "TasksActivity";

	/**
	 * All tasks of the zone, replaced after loading; the adapter shows only a prefix of them.
	 */
	protected ArrayList<Task> tasks = new ArrayList<Task>();
	/**
	 * Null until the service load succeeds. While it is null, the adapter shows no rows and
	 * updateTaskVisibility does nothing.
	 */
	protected ArrayList<TrainerTask> trainerTasks = null;
	/**
	 * Row size shared by every task view, set in onCreate.
	 */
	protected AbsListView.LayoutParams taskLayoutParams;
	/**
	 * Id of the task to highlight for the tutorial; 0 means no row matches.
	 */
	protected int tutorialTaskId = 0;

	private Zone zone;

    protected ListView tasksLayout;
    /**
     * Set only when the load succeeds, so onUserTrainerReady fetches trainer tasks once per
     * activity instance and tries again if an earlier load did not succeed.
     */
    private boolean trainerTasksLoaded = false;
    /**
     * Whether the task given to doTask already had a completion; didDoTask reveals a new task only
     * on a first completion.
     */
    private boolean previouslyCompletedTask = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.tasks);

        // The tasks layout must hold a TasksListView with this id, or the cast throws.
        tasksLayout = (TasksListView) findViewById(R.id.tasksLayout);
        tasksLayout.setAdapter( new TasksAdapter() );

        WindowManager w = ((WindowManager) getSystemService(WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        // Each row is full width and the display height divided by 2.25 tall. For example, a 900
        // px display gives 400 px rows, so about two and a quarter rows fit on screen.
        taskLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                (int) ((float) d.getHeight() / 2.25f));

    	View petsLayout = findViewById(R.id.petsLayout);
    	petsLayout.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new MonsterKingdomIntent(TasksActivity.this, PetPickerActivity.class);
				// The result comes back to onActivityResult as PICK_TEAM_REQUEST, which refreshes
				// the trainer info.
				startActivityForResult(intent, Constants.PICK_TEAM_REQUEST);
			}
    		
    	});
    	
    	final Intent intent = getIntent();
    	// The zone comes from the zone_id extra, and a missing extra looks up 0.
    	// onUserTrainerReady and doTask later read zone.id from the field set here.
    	Zone zone = Model.contentForKey(this, Zone.class, intent.getIntExtra("zone_id", 0));
    	setZone(zone);

        ZoneProgressView zpv = (ZoneProgressView) findViewById(R.id.zoneProgress);
        // Built here because its constructor posts to tasksLayout, which was assigned above.
        zpv.delegate = new TasksActivityZoneProgressViewDelegate();
        zpv.setZone(zone);
        
        // Registers the message text to show at each listed tutorial step under this screen's
        // tutorial tag.
        mainTutorial.addTutorialMessage(getTutorialTag(), TutorialTrack.kDoTasksTutorialStep,
                "Doing activities with your monster will earn XP and money. Let's try doing one together!");
        mainTutorial.addTutorialMessage(getTutorialTag(), 10,
                "Let's go to the shop together to get our mana wood for Professor Goh's class!");
        mainTutorial.addTutorialMessage(getTutorialTag(), 16,
                "Great!  Your monster is getting stronger! Let's train some more!");
        mainTutorial.addTutorialMessage(getTutorialTag(), 18,
                "Now you know how to train!  Let's finish training camp so we can be on our way to becoming a master trainer!");
    }

    @Override
    public void onUserInteraction () {
        super.onUserInteraction();
    }

    /**
     * Resets the arrow, picks the target for the current step, and redraws rows only when the
     * highlighted task id changed.
     */
    @Override
    protected void presentTutorial (TutorialTrack track, Object context) {
        super.presentTutorial(track, context);
        
        hideArrow();

        // Kept so rows are rebound only when the highlight target actually changes.
        final int existingTutorialTaskId = tutorialTaskId;
        final int step = track.getStep(this);

        // each tutorial step either points at the back button or highlights one task
        switch (step) {
        // The shop step and the equip steps point an arrow at the back button and leave
        // tutorialTaskId unchanged.
        case TutorialTrack.kShopTutorialStep:
            View backButton = findViewById(R.id.backButton);
            showArrow(backButton, true, true);

            break;
        case TutorialTrack.kPlayWithMonsterStep:
            tutorialTaskId = 10001;
        	break;

        case TutorialTrack.kFightDummyStep:
            tutorialTaskId = 10002;
            break;
        case TutorialTrack.kGoToClassTaskStep:
            tutorialTaskId = 10003;
            break;
        case TutorialTrack.kTrainMonsterStep:
            tutorialTaskId = 10004;
            break;
        case TutorialTrack.kLastTaskTutorialStep:
            tutorialTaskId = 10005;
            break;
        case 12:
        case TutorialTrack.kEquipItemStep:
            showArrow(findViewById(R.id.backButton), true, true);
            break;

        // Any step not listed clears the highlight.
        default:
            tutorialTaskId = 0;
            break;
        }

        // invalidateViews rebinds the rows, so getView applies or clears the highlight for the new
        // id.
        if (existingTutorialTaskId != tutorialTaskId) {
            tasksLayout.invalidateViews();
            updateTaskVisibility();
        }
    }

    @Override
    protected void onUserTrainerReady () throws RemoteException {
        super.onUserTrainerReady();

		updateTrainerInfo();

        Bundle params = new Bundle();
        // Reads zone.id, so setZone must already have run.
        params.putInt("zone_id", zone.id);

        log("tasks service bound.");
        if (!trainerTasksLoaded) {
            ZLog.e(this, "Tasks not loaded before, loading them now");
            showLoading();
            // The callback runs on the UI thread, so it can change the list and adapter directly.
            gameInterface.loadTrainerTasks(params, new UIGIResult() {

                @Override
                protected void successOnUiThread(Bundle data) {
                    hideLoading();
                    // Both lists are reread locally after the service load, and notifying the
                    // adapter recomputes the visible row count.
                    tasks = Task.getTasksForZone(TasksActivity.this, zone);
                    trainerTasks = TrainerTask.getByZoneId(TasksActivity.this, zone.id);
                    ((BaseAdapter) tasksLayout.getAdapter()).notifyDataSetChanged();
                    tasksLayout.invalidateViews();
                    updateStatusBar();

                    trainerTasksLoaded = true;

                    // The tutorial is checked only after tasks exist, since the highlight needs
                    // bound rows.
                    checkTutorial();
                }

            });
        } else
            log("tasks already loaded.");
    }

    /**
     * Presents the tutorial for steps from kDoTasksTutorialStep through kLastTaskTutorialStep,
     * except the range from kShopTutorialStep up to but not including kGoToClassTaskStep.
     */
    protected void checkTutorial () {
        final int step = mainTutorial.getStep(this);
        if (step >= TutorialTrack.kDoTasksTutorialStep && step <= TutorialTrack.kLastTaskTutorialStep &&
                !(step >= TutorialTrack.kShopTutorialStep && step < TutorialTrack.kGoToClassTaskStep))
            presentTutorial(mainTutorial, null);
    }
        
    public void setZone(Zone zone) {
    	this.zone = zone;
    }
    
    /**
     * Posted so the check runs after the list has laid out its new count. When the list has more
     * rows than there are trainer tasks, a task was just unlocked. For example, 2 trainer tasks
     * and 3 rows play the new-task sound and scroll the last row to the top.
     */
    public void updateTaskVisibility() {
    	if (trainerTasks != null) {
    		// display the new trainer task
    		
    		tasksLayout.post(new Runnable() {
				
				@Override
				public void run() {
					if (trainerTasks.size() < tasksLayout.getCount()) {
			    		MKMediaPlayer.getInstance().playSound(TasksActivity.this, R.raw.new_task);
			    		tasksLayout.setSelectionFromTop(tasksLayout.getCount() - 1, 0);
					}
				}
			});
    	}
    }

    /**
     * Rebinds rows after a task and reveals the next one only on a first completion, using
     * previouslyCompletedTask as last stored by doTask.
     */
    protected void didDoTask (int taskId) {
        // set up the next task.
        ((BaseAdapter) tasksLayout.getAdapter()).notifyDataSetChanged();
        tasksLayout.invalidateViews();

        // if we completed the task and didn't complete it before, we need to increase the number of
        // visible tasks.
        TrainerTask tt = TrainerTask.getByTaskId(taskId);
        if (tt != null && tt.completed && !previouslyCompletedTask)
            updateTaskVisibility();
    }

    /**
     * v must be a TaskView, or the cast throws.
     */
    public void doTask(View v) {
    	showLoading();

	    final TaskView taskView = (TaskView) v;
	    Bundle params = new Bundle();
	    params.putString("task_id", String.valueOf(taskView.getTask().id));
	    TrainerTask tt = TrainerTask.getByTaskId(taskView.getTask().id);
        // Captured before the call so didDoTask can tell a first completion from a repeat.
        previouslyCompletedTask = tt != null && tt.completion_count > 0;
	    
        try {
			gameInterface.doTask(params, new UIGIResult() {
				
				@Override
				protected void successOnUiThread(Bundle data) {
					hideLoading();
					updateTrainerInfo();
					
					// update the tasks/progresses on the screen.
			        trainerTasks = TrainerTask.getByZoneId(TasksActivity.this, zone.id);

                    taskView.didDoTask(data);
					taskView.refreshColors();
					
					ZoneProgressView zpv = (ZoneProgressView) findViewById(R.id.zoneProgress);
					// A zone_complete map in the result is handed to the progress view, which then
					// slides up.
					HashMap<String, Object> zoneComplete = (HashMap<String, Object>) data.getSerializable("zone_complete");
					if (zoneComplete != null) {
						zpv.processZoneCompletionData(zoneComplete);
						zpv.show();
					}
                    
                    updateStatusBar();

                    didDoTask(taskView.getTask().id);
                    
			        handleKiipMoment(data);
				}
				
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    /**
     * Handles only RESULT_OK. PICK_TEAM_REQUEST and SHOW_BATTLE_SCENES return early, unknown codes
     * are logged, and SHOW_AFTER_SCENES and DO_BATTLE_TASK fall through to queue the data bundle
     * for onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {
    	super.onActivityResult(requestCode, resultCode, results);
    	
    	if (resultCode == RESULT_OK) {
    		// The result bundle sits under the data extra, and it is null when no intent came
    		// back.
    		Bundle bundle = results == null ? null : results.getBundleExtra("data");

    		switch (requestCode) {
	    	case Constants.PICK_TEAM_REQUEST:
	    		if (resultCode == RESULT_OK) {
	    			updateTrainerInfo();
	    		}
	    		return;
	    	case Constants.SHOW_BATTLE_SCENES:
	    		// Battle scenes lead into the battle itself, whose result returns under
	    		// DO_BATTLE_TASK.
	    		if (bundle != null)
	    			startBattle(bundle);
	    		return;
	    	case Constants.SHOW_AFTER_SCENES:
	    		break;
	    	case Constants.DO_BATTLE_TASK:
		    	// Reloaded so the adapter and didDoTask see the battle's completion.
		    	trainerTasks = TrainerTask.getByZoneId(TasksActivity.this, zone.id);

	    		if (bundle.containsKey("task_id"))
	    			didDoTask(bundle.getInt("task_id"));
	    		break;
	    	default:
	    		log("Unknown request code: " + requestCode);
	    		return;
	    	}

    		// shown in onResume
    		if (bundle != null)
    			queuedData = bundle;
    		// Zone progress reloads in every case that reaches here.
    		updateStatusBar();
    	}
    }
    
    /**
     * Observes tutorial changes only while resumed, paired with deleteObserver in onPause. A
     * queued result is shown once and then cleared, so coming back to the screen does not repeat
     * it.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	mainTutorial.addObserver(this);
      
    	if (queuedData != null) {
            showTaskResultPopup(queuedData);

			// update zone progress bar
			ZoneProgressView zpv = (ZoneProgressView) findViewById(R.id.zoneProgress);
			HashMap<String, Object> zoneComplete = (HashMap<String, Object>) queuedData.getSerializable("zone_complete");
			if (zoneComplete != null) {
				zpv.processZoneCompletionData((HashMap<String, Object>) queuedData.getSerializable("zone_complete"));
				zpv.show();
			}

            // show the KIIP moment
            handleKiipMoment ( queuedData );
            
            queuedData = null;
    	}
    	
    	// Before tasks load, onUserTrainerReady does this check instead.
    	if (trainerTasksLoaded)
    	    checkTutorial();
    }

    /**
     * The tutorial advances when a results dialog closes, so the player sees the result first.
     */
    @Override
    public void didClosePopup(ZDialog popup) {
        super.didClosePopup(popup);

        if (popup instanceof BattleResultsDialog) {
            // check if this should advance the tutorial
            int step = mainTutorial.getStep(this);
            // The dialog arguments carry the task and the raw result that showTaskResultPopup put
            // there.
            final Task task = (Task) popup.getArguments().getSerializable("task");
            final Bundle result = popup.getArguments().getBundle("result");

            // only if it's not a battle task, or it's a battle task and it's won...
            if (!task.isBattleTask() || (task.isBattleTask() &&
                    result.getBoolean("won", false))) {
                final int taskid = task.id;
                // The step moves forward by one only when the closed task is the one for the
                // current step, for example task 10002 closed at kFightDummyStep. A lost battle
                // task never reaches this check.
                if ((taskid == 10001 && step == TutorialTrack.kPlayWithMonsterStep) ||
                        (taskid == 10002 && step == TutorialTrack.kFightDummyStep) ||
                        (taskid == 10003 && step == TutorialTrack.kGoToClassTaskStep) ||
                        (taskid == 10004 && step == TutorialTrack.kTrainMonsterStep) ||
                        (taskid == 10005 && step == TutorialTrack.kLastTaskTutorialStep))
                    mainTutorial.setStep(this, step + 1);
            }

            // handle popups in queue
            processPopups();

        } else if (popup instanceof NewPetDialog) {
            // Closed new-pet dialogs are forwarded to the progress view.
            ZoneProgressView zpv = (ZoneProgressView) findViewById(R.id.zoneProgress);
            zpv.didClosePopup(popup);
        }
    }

    /**
     * Finds the task from the result's task_id. A results dialog opens when the task is a battle
     * task or its trainer task is marked completed; otherwise queued popups are processed instead.
     */
    public void showTaskResultPopup(Bundle result) {
    	// display the popup
    	final Task task = Model.find( this, Task.class, result.getInt("task_id") );
    	
    	// see if we need to present a battle result dialog
        TrainerTask tt = TrainerTask.getByTaskId(task.id);
    	if ((tt != null && tt.completed) || task.isBattleTask()) {
    		BattleResultsDialog dialog = new BattleResultsDialog();

    		// The dialog gets the user's trainer, the task's trainer, the active team and the
    		// result.
    		final Bundle args = 
    				BattleResultsDialog.argumentsBundle
    				(GameService.getUserTrainer(),
    				 Model.load( Trainer.class, task.trainer_id ),
    				 GameService.getUserTrainer().getActiveTeam(),
                     result);
    		args.putSerializable("task", task);
    		args.putBundle("result", result);
    		
    		dialog.setArguments(args);
    		dialog.successImageResource = R.drawable.battleresults_successtext;
    		showPopup(dialog, "BattleResultsDialog");

        } else {
            // handle any other popups in queue
            processPopups();
        }
	}

    /**
     * Builds the battle intent from the task's enemy trainer, its id and its zone.
     */
    public void startBattle(Bundle result) {
        final Task task = Model.find( this, Task.class, result.getInt("task_id") );
        final Zone zone = Model.find(this, Zone.class, task.zone_id);

        Intent intent = new MonsterKingdomIntent(this, BattleActivity.class);
        intent.putExtra("enemy_trainer", task.trainer_id);
        intent.putExtra("battle_type", BattleActivity.BattleType.BattleTypeTask);
        intent.putExtra("task_id", task.id);
        // The background is the zone image name up to its first dot, so a name like forest.png
        // gives forest, and a name without a dot is used whole.
        intent.putExtra("background", zone.image.split("[.]")[0]);

        // The result returns to onActivityResult as DO_BATTLE_TASK.
        performBattleForResult(intent, Constants.DO_BATTLE_TASK);
    }

	/**
	 * Refreshes only the zone progress view; trainer stats go through updateTrainerInfo.
	 */
	protected void updateStatusBar() {
        ZoneProgressView zpv = (ZoneProgressView) findViewById(R.id.zoneProgress);
        zpv.reload();
	}
	
	/**
	 * Refreshes the energy, money and mushroom views, then the three pet cards.
	 */
	public void updateTrainerInfo() {
        TrainerEnergy te = (TrainerEnergy) findViewById(R.id.trainerEnergy);
        te.update();
        TrainerMoney tm = (TrainerMoney) findViewById(R.id.trainerMoney);
        tm.update();
        TrainerMushrooms tms = (TrainerMushrooms) findViewById(R.id.trainerMushrooms);
        tms.update();

        // update the pet cards
        Trainer trainer = GameService.getUserTrainer();
        if (trainer != null)
        for (int i = 1; i < 4; i++) {
            TaskPetCard tpc = (TaskPetCard) findViewById(
                    getResources().getIdentifier(
                            String.format("petCard%d", i),
                            "id",
                            getPackageName()));
            try {
                Pet pet = Model.load(Pet.class, trainer.active_team_ids.get(i - 1));
                tpc.setPet(pet);
                tpc.setVisibility(View.VISIBLE);
            } catch (IndexOutOfBoundsException e) {
                tpc.setVisibility(View.INVISIBLE);
            }
        }
	}
	
	@Override
	protected void setBackgroundImage() {
		super.setBackgroundImage();

		// Falls back to the classroom drawable when no zone has been set.
		if (zone != null)
			getBackground().setImageDrawable( zone.getLargeImage(this) );
		else
			getBackground().setImageResource(R.drawable.classroom);
	}

    /**
     * ListView subclass used by the tasks layout; its three constructors allow inflation from XML
     * or creation in code, and touch handling is passed straight through.
     */
    public static class TasksListView extends ListView {
        public TasksListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public TasksListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TasksListView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            return super.onTouchEvent(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops observing tutorial changes while paused, matching addObserver in onResume.
        mainTutorial.deleteObserver(this);
    }

}
