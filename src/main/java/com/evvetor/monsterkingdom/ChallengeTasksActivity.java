/*
 * Lists the tasks of one challenge zone in a pager and starts a battle for the selected task.
 * onCreate looks up the challenge from the zone_id extra and attaches an adapter over a
 * still-empty task list. loadPracticeCandidates wires the page listener and the fight button, then
 * fetches the trainer's tasks and refreshes the adapter. A fight saves the current page in
 * recentChallenge and launches BattleActivity with DO_BATTLE_TASK. onActivityResult queues the
 * returned data, and manageQueuedData returns to that page and shows the results; on a win it also
 * shows any zone reward and an animated checkmark before moving to the next task.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.monsterkingdom.models.Challenge;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Task;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.BattleResultsDialog;
import com.evvetor.monsterkingdom.view.NewPetDialog;
import com.evvetor.util.ZLog;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.PagerContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChallengeTasksActivity extends TrainingArenaActivity{

    /**
     * Guards the task fetch in loadPracticeCandidates; while it is false, every call fetches
     * again.
     */
    private boolean trainerTasksLoaded = false;
    protected Challenge challenge;
    /**
     * Starts empty so the adapter reports zero pages until loadTrainerTasks succeeds. The list is
     * then replaced, not appended to, and the adapter is told to refresh.
     */
    protected List<Task> tasks = new ArrayList<Task>();
    /**
     * The fragment of the page now shown, kept current by setPrimaryItem and used after a win to
     * refresh its card.
     */
    protected ChallengeTaskFragment currentChallenge;
    /**
     * Pager position of the task last fought, saved when the battle starts and restored when its
     * results come back.
     */
    int recentChallenge;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        int challengeId = getIntent().getExtras().getInt("zone_id");
        this.challenge = Model.contentForKey(this, Challenge.class, challengeId);

        pagerContainer = (PagerContainer)findViewById(R.id.pagerContainer);
        pager = pagerContainer.getViewPager();

        // Attached before any tasks exist, so getCount returns 0 at first.
        ChallengeAdapter myAdapter = new ChallengeAdapter(getSupportFragmentManager());
        pager.setAdapter(myAdapter);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)pager.getLayoutParams();
        // The pager is three fifths of the screen. For example, a 1280 px wide display gives 768
        // px pages separated by a 16 px margin.
        params.width = (display.getWidth() * 3)/5;

        pager.setOffscreenPageLimit(2);
        pager.setPageMargin(display.getWidth()/80);
        pager.setClipChildren(false);

        ((AutoResizeTextView)findViewById(R.id.textView1)).setText("your challenge team");

    }

    @Override
    protected void setBackgroundImage() {
        super.setBackgroundImage();
        getBackground().setImageResource(R.drawable.battleselect_bg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every request code, before the battle-specific handling below.
        loadChampionViews();

        if (requestCode == Constants.DO_BATTLE_TASK){
            // A missing intent or a missing data extra leaves any previously queued data
            // unchanged.
            Bundle resultBundle = data == null ? null : data.getBundleExtra("data");
            if (resultBundle != null){
                this.queuedData = resultBundle;
            }

            // Re-registers the listeners and, while the load flag is false, fetches the tasks
            // again so the pages reflect the battle.
            this.loadPracticeCandidates();
        }

    }

    @Override
    protected void manageQueuedData(){
        if (this.queuedData != null){
            // Goes back to the page whose fight produced this result.
            this.pager.setCurrentItem(recentChallenge);

            // Read once before the dialog shows; queuedData itself stays set until the dialog is
            // dismissed, so onDismiss can still read it.
            final boolean won = this.queuedData.getBoolean("won");

            BattleResultsDialog dialog = new BattleResultsDialog(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);

                    if (won){
                        // Zone reward data is optional. A new pet takes precedence over an item,
                        // and at most one of the two is shown.
                        HashMap zoneCompleteData = (HashMap)queuedData.getSerializable("zone_complete");
                        if (zoneCompleteData != null) {


                            HashMap newPetDict = (HashMap)zoneCompleteData.get("new_pet");
                            HashMap newItemDict = (HashMap)zoneCompleteData.get("item");

                            if (newPetDict != null){
                                // The pet map is saved to the model first, and the returned Pet is
                                // what the dialog receives.
                                Pet pet = Model.save(Pet.class, (HashMap)newPetDict.get("pet"));
                                String message = (String)newPetDict.get("message");

                                NewPetDialog newPetDialog = new NewPetDialog();
                                Bundle arguments = new Bundle();
                                arguments.putSerializable("pet", pet);
                                arguments.putString("message", message);
                                newPetDialog.setArguments(arguments);

                                showPopup(newPetDialog, "finished challenge " + challenge.id);
                            }
                            else if(newItemDict != null){
                                showAlert((String)newItemDict.get("msg"));
                            }
                        }

                        // Shrinks from three times to normal size around the view's top-right
                        // corner (relative pivot x 1, y 0) over 1200 ms.
                        ScaleAnimation checkmarkAnimation = new ScaleAnimation(3, 1, 3, 1, Animation.RELATIVE_TO_SELF,
                                1f, Animation.RELATIVE_TO_SELF, 0f);
                        checkmarkAnimation.setDuration(1200);
                        checkmarkAnimation.setAnimationListener(new ZAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Once the checkmark settles, the pager advances one page to the
                                // following task.
                                if (pager.getAdapter().getCount() >= pager.getCurrentItem() + 1){
                                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                                }
                            }
                        });


                        // Rebinding the card with its own task rereads the completion counts, so
                        // the checkmark is visible before its animation starts.
                        ChallengeTaskView taskView = currentChallenge.challengeTaskView;
                        taskView.withTask(taskView.task);
                        View checkmark = taskView.findViewById(R.id.checkmark);
                        checkmark.startAnimation(checkmarkAnimation);

                    }
                    // Cleared on every dismissal, won or lost, so the same results are not shown
                    // again.
                    queuedData = null;
                }
            };
            // Passes the user trainer, its active team and the queued result data; the second
            // argument is null.
            dialog.setArguments(BattleResultsDialog.argumentsBundle(GameService.getUserTrainer(), null, GameService.getUserTrainer().getActiveTeam(), this.queuedData));

            showPopup(dialog, "battle compelte");
        }
    }

    /**
     * Shows the energy cost of the given task. It is called on page changes and after the tasks
     * load.
     */
    protected void refreshEnergyTip(Task task){
        TextView energyTipText = (TextView)findViewById(R.id.energyTipText);
        energyTipText.setText(String.valueOf(task.energy_cost));

    }

    @Override
    protected void loadPracticeCandidates(){
        // Listeners are set on every call, and each new one replaces the earlier one.
        pager.setOnPageChangeListener(pagerContainer.new onPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Task task = tasks.get(position);
                refreshEnergyTip(task);
            }
        });

        findViewById(R.id.goFight).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The task is read from the current page at click time, not when the listener is
                // set.
                final Task task = tasks.get(pager.getCurrentItem());

                Bundle params = new Bundle();
                // The task id is sent as a string.
                params.putString("task_id", String.valueOf(task.id));
                try {
                    gameInterface.doTask(params, new UIGIResult() {

                        @Override
                        protected void successOnUiThread(Bundle result) {

                            // Tags the server result with the task's zone and id before the battle
                            // starts.
                            result.putInt("zone_id", task.zone_id);
                            result.putInt("task_id", task.id);

                            Intent intent = new MonsterKingdomIntent(ChallengeTasksActivity.this, BattleActivity.class);
                            intent.putExtra("enemy_trainer", task.trainer_id);
                            intent.putExtra("battle_type", BattleActivity.BattleType.BattleTypeTask);
                            intent.putExtra("task_id", task.id);

                            // Saved just before launching so that manageQueuedData can return to
                            // this page.
                            recentChallenge = pager.getCurrentItem();
                            // The request code must match the DO_BATTLE_TASK check in
                            // onActivityResult for the result to be queued.
                            performBattleForResult(intent, Constants.DO_BATTLE_TASK);
                        }

                    });
                } catch (RemoteException e) {
                }
            }
        });

        // The challenge is looked up again from the same zone_id extra that onCreate used.
        int challengeId = getIntent().getExtras().getInt("zone_id");
        this.challenge = Model.contentForKey(this, Challenge.class, challengeId);
        if(!trainerTasksLoaded){
            ZLog.e(this, "Tasks not loaded before, loading them now " + challengeId + " " + challenge);
            this.showLoading();
            Bundle params = new Bundle();
            params.putInt("zone_id", challenge.id);
            try {
                this.gameInterface.loadTrainerTasks(params, new UIGIResult(){
                    @Override
                    protected void successOnUiThread(Bundle result) {
                        hideLoading();
                        // After the server load completes, the list is rebuilt from the model for
                        // this challenge and then the adapter refreshes.
                        tasks = Task.getTasksForZone(ChallengeTasksActivity.this, ChallengeTasksActivity.this.challenge);
                        log("found " + tasks.size() + " tasks.");

                        pager.getAdapter().notifyDataSetChanged();
                        // Shows the first task's energy cost, so this step requires the zone to
                        // have at least one task.
                        refreshEnergyTip(tasks.get(0));
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected class ChallengeAdapter extends FragmentPagerAdapter{

        public ChallengeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ChallengeTaskFragment.newInstance(tasks.get(position));
        }

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The object is the fragment this adapter created for the position, so the cast holds.
            currentChallenge = (ChallengeTaskFragment)object;
        }
    }

    /**
     * Static with a no-argument constructor so the fragment manager can recreate it. The task
     * comes back from the arguments Bundle in onCreate.
     */
    protected static class ChallengeTaskFragment extends Fragment {
        public Task task;
        public ChallengeTaskView challengeTaskView;

        public ChallengeTaskFragment() {}

        static ChallengeTaskFragment newInstance(Task task) {
            ChallengeTaskFragment challengeTask = new ChallengeTaskFragment();

            Bundle args = new Bundle();
            args.putSerializable("task", task);
            challengeTask.setArguments(args);

            return challengeTask;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            task = (Task) getArguments().getSerializable("task");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The view is kept so the activity can refresh this card after a win.
            this.challengeTaskView = new ChallengeTaskView(getActivity()).withTask(task);

            return this.challengeTaskView;
        }
    }


}
