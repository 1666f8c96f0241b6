/*
 * Shows the user's active team and a swipeable row of practice opponents, and starts a battle
 * against the opponent on the visible card. Opponents are fetched through gameInterface once the
 * user trainer is ready, and fetched again after a battle when fewer than two remain. The pager
 * adapter reads the shared opponents list directly, so every change to that list is followed by
 * notifyDataSetChanged. While the screen is stopped, onStop moves the list into cachedOpponents
 * and onStart moves it back. A timer that runs between onResume and onPause shows the energy-cost
 * tip only while the pager has pages.
 */
package com.evvetor.monsterkingdom;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Reward;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.BattleResultsDialog;
import com.evvetor.monsterkingdom.view.PetProfileDialog;
import com.evvetor.monsterkingdom.view.PetView;
import com.evvetor.monsterkingdom.view.TrainerCard;
import com.evvetor.monsterkingdom.view.UpsellDialog;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.PagerContainer;
import com.evvetor.views.RoundedRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TrainingArenaActivity extends StatusBarActivity
{
    protected ViewPager pager;
    /**
     * Backing list for TrainingAdapter, where a page position equals the list index. It is cleared
     * and refilled in place by the load, onStop and onStart.
     */
    protected ArrayList<Trainer> opponents = new ArrayList<Trainer>();
    /**
     * Holds the opponents between onStop and onStart, while opponents is empty so the pager shows
     * no cards.
     */
    protected ArrayList<Trainer> cachedOpponents = new ArrayList<Trainer>();
    /**
     * Opponent on the visible page, set by the page listener and by a finished load; the fight
     * button does nothing while it is null.
     */
    protected Trainer currentTrainer;
    /**
     * Created in every onResume and cancelled in onPause, because a cancelled Timer cannot
     * schedule tasks again.
     */
    protected Timer energyCostTimer;
    protected PagerContainer pagerContainer;
    /**
     * Page index kept across pause and resume; onResume applies it only when it is above 0, since
     * 0 is the pager's default.
     */
    int selection = 0;

    public static final String TAG = "TrainingArenaActivity";
    public static final String OPPONENT_INDEX = "opponentIndex";
    public static final String OPPONENTS = "opponents";
    public static final String CACHED_OPPONENTS = "cachedOpponents";

    @Override
    public void onPause(){
        energyCostTimer.cancel();
        energyCostTimer = null;
        // Records the visible page so onResume can return to it.
        selection = pager.getCurrentItem();
        super.onPause();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_arena);

        findViewById(R.id.chooseChamps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's result arrives in onActivityResult, which rebuilds the champion row
                // for any request code.
                startActivityForResult(new MonsterKingdomIntent(TrainingArenaActivity.this, PetPickerActivity.class), Constants.PICK_TEAM_REQUEST);
            }
        });

        final AutoResizeTextView energyTipText = (AutoResizeTextView) findViewById(R.id.energyTipText);
        energyTipText.setShadowDisabled(true);
        final View energyTip = findViewById(R.id.energyTip);
        // Posted so it runs after layout, when getHeight is measured. A negative top margin of 45%
        // of the height lifts the tip upward; for example, 100 px tall gives topMargin -45.
        energyTip.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams tipLP = (RelativeLayout.LayoutParams) energyTip.getLayoutParams();
                tipLP.topMargin = (int)(-(double)energyTip.getHeight() * .45);
                energyTip.setLayoutParams(tipLP);
                energyTip.setVisibility(View.VISIBLE);
                energyTipText.setTextSize(40f * ZUtils.getScreenTextSizeMultiplier(TrainingArenaActivity.this));
                energyTip.requestLayout();
            }
        });

        pagerContainer = (PagerContainer) findViewById(R.id.pagerContainer);
        pager = pagerContainer.getViewPager();
        // The adapter reads the activity's opponents list, which is empty until
        // loadPracticeCandidates or onRestoreInstanceState fills it.
        TrainingAdapter myAdapter = new TrainingAdapter(getSupportFragmentManager());

        pager.setAdapter(myAdapter);
        Display display =  ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pager.getLayoutParams();
        // The pager takes two-thirds of the display width, e.g. 1080 px gives 720 px. With
        // clipChildren off, pages can draw beyond those bounds, and an offscreen limit of 2 keeps
        // two pages built on each side.
        params.width = display.getWidth() * 2 /3;
        pager.setOffscreenPageLimit(2);
        // Gap between pages; integer division, so 1080 / 80 gives 13 px.
        pager.setPageMargin(display.getWidth() / 80);
        pager.setClipChildren(false);

        findViewById(R.id.goFight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTrainer != null) {
                    // Checks run in order: first enough energy for this opponent's battle_cost,
                    // then a non-empty active team, and only then the battle starts.
                    if (GameService.getUserTrainer().currentEnergy() < currentTrainer.battle_cost) {
                        UpsellDialog.showEnergyUpsell(TrainingArenaActivity.this, gameInterface,
                                String.format("You don't have enough energy to fight this trainer! Recharge your energy for %d mushrooms?", Reward.rechargeReward(TrainingArenaActivity.this).token_cost));
                    } else if (GameService.getUserTrainer().getActiveTeam().size() == 0) {
                        showAlert("You need to choose your champs first!");
                    } else {
                        Intent intent = new MonsterKingdomIntent(TrainingArenaActivity.this, BattleActivity.class);
                        // The battle receives only the opponent's id, with a fixed battle type and
                        // background.
                        intent.putExtra("enemy_trainer", currentTrainer.id);
                        intent.putExtra("battle_type", BattleActivity.BattleType.BattleTypeNormal);
                        intent.putExtra("background", "terajima_shrine");

                        // The result comes back to onActivityResult under FIGHT_TRAINER.
                        performBattleForResult(intent, Constants.FIGHT_TRAINER);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Rebuilt after every returned activity, since the team picker or a battle can change the
        // active team.
        loadChampionViews();
        switch (requestCode) {
            case Constants.FIGHT_TRAINER:{
                 // Reload the opponents after a battle when too few are left
                 if (opponents.size() < 2) {
                     if (gameInterface != null) loadPracticeCandidates();
                 }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final View energyTip = findViewById(R.id.energyTip);
        // TimerTask runs on a background thread, so view changes are posted to the UI thread. The
        // check repeats every 10 ms after a 10 ms delay.
        energyCostTimer = new Timer();
        energyCostTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TrainingArenaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tip is hidden when there is no adapter or there are zero pages, for
                        // example between onStop emptying the list and onStart refilling it.
                        if (pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
                            energyTip.setVisibility(View.INVISIBLE);
                        } else {
                            energyTip.setVisibility(View.VISIBLE);
                        }
                        energyTip.invalidate();
                    }
                });
            }
        }, 10, 10);

        if(selection > 0){
            pager.setCurrentItem(selection);
        }
        // Runs on every resume, so a battle result queued while the screen was away is shown on
        // return.
        manageQueuedData();
    }

    /**
     * Shows a BattleResultsDialog built from the queued result bundle, the opponent loaded by its
     * "trainer_id" and the user's active team. Setting queuedData to null afterwards means the
     * dialog appears only once.
     */
    protected void manageQueuedData(){
        if(queuedData != null){
            ZLog.e(this, "Queued data: " + queuedData);
            BattleResultsDialog dialog = new BattleResultsDialog();
                Bundle arguments = BattleResultsDialog.argumentsBundle(GameService.getUserTrainer(),
                Model.load(Trainer.class, queuedData.getInt("trainer_id")),
                        GameService.getUserTrainer().getActiveTeam(), queuedData);
                HashMap micData = (HashMap) queuedData.getSerializable("data");
                dialog.setArguments(arguments);
            showPopup(dialog, "BattleResultsDialog");
            queuedData = null;
        }
    }

    /**
     * Rebuilds the team row with one yellow rounded tile per active pet. Every tile shares the
     * same weight-1 params, so the tiles split the row width equally, and tapping a tile opens
     * that pet's profile dialog.
     */
    protected void loadChampionViews() {
        LinearLayout activePets = (LinearLayout) findViewById(R.id.myTrainingTeam);
        // Cleared first so that repeated calls do not append duplicate tiles.
        activePets.removeAllViews();
        Trainer t = GameService.getUserTrainer();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        lp.weight = 1.f;
        for (final Pet p : t.getActiveTeam()) {
            RoundedRelativeLayout rrl = new RoundedRelativeLayout(this);
            rrl.setLayoutParams(lp);
            rrl.setPadding(0, 2, 0, 4);
            rrl.setFillColor(getResources().getColor(R.color.petInfoYellow));
            rrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PetProfileDialog dialog = new PetProfileDialog();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("pet", p);
                    dialog.setArguments(arguments);
                    currentActivity.showPopup(dialog, "PetProfileDialog");
                }
            });

            PetView pv = new PetView(this);
            pv.setPet(p);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            pv.setLayoutParams(lp2);
            pv.setFrameName(PetView.NORMAL);
            rrl.addView(pv);
            activePets.addView(rrl);
        }

    }


    /**
     * Both loads need the user trainer, so they wait for this callback.
     */
    @Override
    protected void onUserTrainerReady() throws RemoteException {
        super.onUserTrainerReady();
        loadChampionViews();
        loadPracticeCandidates();
    }

    /**
     * Replaces the pager listener, then asks the service for candidates. On success, the opponents
     * list is refilled with trainers loaded by id, in the order returned, and currentTrainer
     * points at the current page. On RemoteException, only the stack trace is printed.
     */
    protected void loadPracticeCandidates(){
        // setOnPageChangeListener keeps a single listener, so repeated loads do not stack
        // listeners.
        pager.setOnPageChangeListener(pagerContainer.new onPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The position indexes opponents directly, so the list must stay in step with the
                // adapter's count.
                currentTrainer = opponents.get(position);
                TextView energyTipText = (TextView) findViewById(R.id.energyTip).findViewById(R.id.energyTipText);
                    energyTipText.setText(String.valueOf(currentTrainer.battle_cost));
            }
        });
        try {
            showLoading();
            gameInterface.loadPracticeCandidates(new UIGIResult() {
                @Override
                protected void successOnUiThread(Bundle result) {
                    hideLoading();
                    opponents.clear();
                    ArrayList<Integer> opponentsIds = result.getIntegerArrayList("trainer_ids");
                    for (Integer i : opponentsIds) {
                        opponents.add(Model.load(Trainer.class, i.intValue()));
                    }
                    TrainingAdapter adapter = (TrainingAdapter) pager.getAdapter();
                    // Needed because the adapter returns POSITION_NONE, which rebuilds every card
                    // from the new list.
                    adapter.notifyDataSetChanged();
                    // With an empty result, currentTrainer keeps whatever value it had before.
                    if (opponents.size() > 0) {
                        currentTrainer = opponents.get(pager.getCurrentItem());
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setBackgroundImage(){
        super.setBackgroundImage();
        getBackground().setImageResource(R.drawable.terajima_shrine);
    }

    /**
     * Count and items come straight from the outer opponents field. POSITION_NONE makes every
     * notifyDataSetChanged destroy and recreate all cards, which suits a list that is replaced
     * wholesale.
     */
    protected class TrainingAdapter extends FragmentStatePagerAdapter {
        public TrainingAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TrainerCardFragment.newInstance(opponents.get(position));
        }

        @Override
        public int getCount() {
            return opponents.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Static with a public no-argument constructor so the fragment manager can recreate it; the
     * trainer travels in the arguments bundle so it survives that recreation.
     */
    protected static class TrainerCardFragment extends Fragment
    {
        public Trainer opponent;

        public TrainerCardFragment() {}

        static TrainerCardFragment newInstance(Trainer opponent) {
            TrainerCardFragment trainerCard = new TrainerCardFragment();

            // Supply the trainer as an argument.
            Bundle args = new Bundle();
            args.putSerializable("trainer", opponent);
            trainerCard.setArguments(args);

            return trainerCard;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read here, before onCreateView passes it to the card view.
            opponent = (Trainer) getArguments().getSerializable("trainer");
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            TrainerCard trainerCard = new TrainerCard(getActivity());
            trainerCard.setTrainer(opponent);

            return trainerCard;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Both lists are saved because, after onStop has run, the opponents sit in cachedOpponents
        // and opponents is empty.
        outState.putSerializable(OPPONENTS, opponents);
        outState.putSerializable(CACHED_OPPONENTS, cachedOpponents);
        outState.putInt(OPPONENT_INDEX, pager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // The adapter reads the field on every call, so replacing the list objects is enough for
        // it to see them.
        opponents = (ArrayList<Trainer>) savedInstanceState.getSerializable(OPPONENTS);
        cachedOpponents = (ArrayList<Trainer>) savedInstanceState.getSerializable(CACHED_OPPONENTS);
        // Defaults to the first page when no index was saved.
        int opponentIndex = savedInstanceState.getInt(OPPONENT_INDEX, 0);
        pager.setCurrentItem(opponentIndex);
    }

    /**
     * Restores the list moved aside by onStop. The page index is read before the swap and applied
     * again after notifyDataSetChanged.
     */
    @Override
    protected void onStart(){
        super.onStart();
        if(cachedOpponents.size() > 0) {
            int currentIndex = pager.getCurrentItem();
            opponents.clear();
            opponents.addAll(cachedOpponents);
            cachedOpponents.clear();
            TrainingAdapter adapter = (TrainingAdapter) pager.getAdapter();
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(currentIndex);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Copies the list into the cache and empties it, so the adapter reports 0 pages while the
        // activity is stopped.
        cachedOpponents.clear();
        cachedOpponents.addAll(opponents);
        opponents.clear();
        PagerAdapter adapter = pager.getAdapter();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
