/*
 * Runs a live arena battle against a remote opponent. A versus screen stays up while the battle
 * data loads, and then the match is told it is ready. After that, the player's moves, swaps and
 * picks are sent to the match, and moves reported by the match are applied to the shared
 * MultiPetBattle once their trainer and stage are checked. A Timer started in onResume ticks every
 * CLOCK_FREQUENCY ms to advance the turn clock and act for the player when time runs out. When a
 * move does not fit the current trainer and stage, or the engine rejects it, sendError reports it
 * to the match along with the battle logs.
 */
package com.evvetor.monsterkingdom;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.AbilityPet;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.ZArenaMatch;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.AbilitySlider;
import com.evvetor.monsterkingdom.view.BattlePetPicker;
import com.evvetor.monsterkingdom.view.BattleVersusView;
import com.evvetor.pokebattleengine.Battle;
import com.evvetor.pokebattleengine.BattleEvent;
import com.evvetor.pokebattleengine.BattlePet;
import com.evvetor.pokebattleengine.MultiPetBattle;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZPopupNotifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Delegate callbacks from the match wrap their work in runOnUiThread, so they touch views and the
 * battle only on the UI thread, whatever thread calls them.
 */
public class MultiplayerBattleActivity extends BattleActivity implements ZArenaMatch.ZArenaMatchDelegate
{
    public static final String TAG = "MultiplayerBattleActivity";


    public static final String MATCH = "match";

    /**
     * Period of moveTimer ticks; each tick adds 150/1000 = 0.15 to the timer view's progress,
     * which is counted in seconds.
     */
    public static final int CLOCK_FREQUENCY = 150; // milliseconds

    /**
     * Set true in battleEnded; disconnected checks it so no alert appears for a disconnect after
     * the battle has ended.
     */
    public boolean ended;
    public ZArenaMatch match;
    /**
     * Time the versus view was shown; loadBattle uses it to keep that view up for at least five
     * seconds.
     */
    protected Calendar versusTime;
    /**
     * Created in onResume; onPause and multiPetBattleDidEnd cancel it and set it to null, while
     * onStop only cancels it.
     */
    public Timer moveTimer;
    public BattleVersusView versusView;

    /**
     * Stays false until battleReady; flee uses it to decide whether to disconnect and finish at
     * once.
     */
    boolean isReady = false;
    /**
     * Pet id last sent to the match as a pick or swap. makeMove compares it with the battle's
     * current pet to decide whether a swap message must go out first, and timedOut uses it to undo
     * a local swap that was never sent.
     */
    int currentPetId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Takes the match from BaseActivity's static field and registers as its delegate, so the
        // match's callbacks reach this activity.
        this.match = BaseActivity.match;
        this.match.delegate = this;
        this.didShowTutorial = true;

        // The enemy trainer is built from the match's opponent fields rather than loaded from
        // storage.
        this.enemyTrainer = new Trainer();
        this.enemyTrainer.id = this.match.opponentTrainerId;
        this.enemyTrainer.username = this.match.enemyUsername;
        this.enemyTrainer.rating = this.match.enemyRating;
        this.enemyTrainer.rank = this.match.enemyRank;
        this.enemyTrainer.icon_id = this.match.enemyIconId;
        this.ended = false;

        this.swappedPet = false;
        // Auto-fight is hidden and disabled because every move must come from the player or from
        // the timeout paths.
        this.autoFight.setVisibility(View.INVISIBLE);
        this.autoFight.setEnabled(false);
        
        // clientTimeout is in seconds, so it is scaled to milliseconds; for example, 30 becomes
        // 30000.
        this.petPickerTimeout = this.match.clientTimeout * 1000;
    }

    @Override
    protected void loadBattle()
    {
        this.setBattleBackground();
        // Cleared here and set only by battleReady, so a flee during loading takes the
        // immediate-disconnect path.
        this.isReady = false;

        this.versusView = new BattleVersusView(this);
        this.versusView.setMatch(this.match);
        this.versusTime = Calendar.getInstance();

        ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
        layout.addView(versusView);
        this.versusView.animateContainers();

        this.battleType = BattleActivity.BattleType.BattleTypeNormal;

        Bundle params = new Bundle();
        // The request names the opponent and its pet ids; loadLiveBattle answers through the
        // UIGIResult below.
        params.putString("defender_id", String.valueOf(this.enemyTrainer.id));

        params.putIntegerArrayList("pets", this.match.enemyPetIds);
        UIGIResult result = new UIGIResult()
        {
            @Override
            protected void successOnUiThread(Bundle result)
            {
                // The player's side is the live arena team, and enemy Pet models are loaded one by
                // one from the ids returned in the result.
                MultiplayerBattleActivity.this.pets = Trainer.getLiveArenaTeam(MultiplayerBattleActivity.this);
                List<Integer> enemyPetIds = result.getIntegerArrayList("enemyPetIds");
                MultiplayerBattleActivity.this.enemies = new LinkedList<Pet>();
                for (Integer petId : enemyPetIds)
                {
                    MultiplayerBattleActivity.this.enemies.add(Model.load(Pet.class, petId));
                }

                // The seed and first turn come from the match, not from local values.
                MultiplayerBattleActivity.this.randomSeed = MultiplayerBattleActivity.this.match.seed;
                MultiplayerBattleActivity.this.startTurn = MultiplayerBattleActivity.this.match.firstTurn;

                // keep the versus screen up for at least five seconds
                long elapsed = Calendar.getInstance().getTimeInMillis() - versusTime.getTimeInMillis();
                // If loading took 1800 ms, wait is 3200 and match.ready() is posted 3200 ms later;
                // if it took 6000 ms, wait is negative and ready() is called at once.
                long wait = 5000 - elapsed;
                if (wait > 0)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() 
                    {
                        public void run() 
                        {
                            MultiplayerBattleActivity.this.match.ready();
                        }
                    }, wait);
                }
                else
                {
                    MultiplayerBattleActivity.this.match.ready();
                }

            }

        };

        try
        {
            gameInterface.loadLiveBattle(params, result);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    // Called when the match is ready
    @Override
    public void battleReady()
    {
        // Set before the UI work is posted, so a flee arriving in between already sees the battle
        // as ready.
        this.isReady = true;
        this.runOnUiThread(new Runnable() 
        { 
            @Override
            public void run() 
            { 
                // The clock restarts from zero and the versus overlay is removed before
                // createBattle builds the battle.
                MultiplayerBattleActivity.this.timerView.setProgress(0);

                ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
                layout.removeView(versusView);

                MultiplayerBattleActivity.this.createBattle();
            }
        });
    }


    /**
     * Reports the invalid battle first, then goes through disconnected, which disconnects the
     * match and finishes the activity.
     */
    protected void invalidBattle(String msg)
    {
        MultiplayerBattleActivity.this.match.reportInvalidBattle();
        MultiplayerBattleActivity.this.disconnected(msg);
    }

    @Override
    protected void playEventsFinished()
    {
        super.playEventsFinished();
        // The clock becomes visible again once animations end. In a player stage the player is
        // marked as waiting, and the limit is the client timeout. In other stages the limit is the
        // server timeout.
        this.timerView.setVisibility(View.VISIBLE);
        ZLog.e(this, String.format("playEventsFinished: %b", this._waitingForPlayerAction));

        if (this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn || this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick)
        {
            this.waitingForPlayerAction(true);
            // After a pet swap the clock is not reset, so a swap does not give the player extra
            // time.
            if (!this.swappedPet)
            {
                this.timerView.setProgress(0.0f);
            }
            this.timerView.totalTime = MultiplayerBattleActivity.this.match.clientTimeout;
        }
        else
        {
            this.timerView.totalTime = MultiplayerBattleActivity.this.match.serverTimeout;
        }
    }

    /**
     * Builds one list per sub-battle in battle.battles, in order, with each event turned into a
     * string map; with no sub-battles the result is an empty list.
     */
    protected List<List<Map<String, String>>> getBattleLogs()
    {
        List<List<Map<String, String>>> logs = new LinkedList<List<Map<String, String>>>();
        for (Battle soloBattle : this.battle.battles)
        {
            List<Map<String, String>> soloLogs = new LinkedList<Map<String, String>>();
            for (BattleEvent event : soloBattle.battleLog)
                soloLogs.add(event.toDict());
            logs.add(soloLogs);
        }
        return logs;
    }


    @Override
    public void sendEvents()
    {
        this.match.sendEvents(this.getBattleLogs());
    }

    /**
     * The trainer id picks the side, and the move is applied only in that side's turn stage. For
     * example, an enemy move arriving during PlayerTurn matches neither branch and is reported as
     * "Invalid move!".
     */
    @Override
    public void moveMade(final int trainerId, final int abilityId)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                MultiplayerBattleActivity.this.hideAbilities();
                MultiplayerBattleActivity.this.timerView.setProgress(0.0f);
                MultiplayerBattleActivity.this.timerView.setVisibility(View.INVISIBLE);

                if (trainerId == MultiplayerBattleActivity.this.enemyTrainer.id && MultiplayerBattleActivity.this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyTurn)
                {
                    boolean result = MultiplayerBattleActivity.this.battle.performEnemyTurn(abilityId);
                    if (!result)
                    {
                        MultiplayerBattleActivity.this.match.sendError(MultiplayerBattleActivity.this.battle.error(), MultiplayerBattleActivity.this.getBattleLogs());
                    }
                    return;
                }

                // makeMove only sends the move; this branch is where the user's move is applied to
                // the local battle.
                if (trainerId == GameService.getUserTrainer().id && MultiplayerBattleActivity.this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn)
                {
                    boolean result = MultiplayerBattleActivity.this.battle.performPetTurn(abilityId);
                    if (!result)
                    {
                        MultiplayerBattleActivity.this.match.sendError(MultiplayerBattleActivity.this.battle.error(), MultiplayerBattleActivity.this.getBattleLogs());
                    }
                    return;
                }

                MultiplayerBattleActivity.this.match.sendError("Invalid move!", MultiplayerBattleActivity.this.getBattleLogs());
            }
        });

    }

    /**
     * Accepts a swap only in the sender's own turn stage and only for a pet id found in that
     * side's list. A wrong stage, an unknown trainer or an unknown pet id is reported through
     * sendError. Unlike moveMade and petPicked, this callback leaves the clock untouched.
     */
    @Override
    public void petSwapped(final int trainerId, final int petId)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (trainerId == GameService.getUserTrainer().id && MultiplayerBattleActivity.this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn)
				{
					for (BattlePet pet : MultiplayerBattleActivity.this.battle.pets)
					{
						if (pet.petId == petId)
						{
							MultiplayerBattleActivity.this.battle.swapPlayerPet(pet);
							return;
						}
					}
					MultiplayerBattleActivity.this.match.sendError(String.format("Invalid battle state (%s) for swapping a monster! (%d)",
                    	MultiplayerBattleActivity.this.battle.currentStage.name(), trainerId), MultiplayerBattleActivity.this.getBattleLogs());
					
					return;
				}

				if (trainerId == MultiplayerBattleActivity.this.enemyTrainer.id && MultiplayerBattleActivity.this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyTurn)
                {
					for (BattlePet pet : MultiplayerBattleActivity.this.battle.enemies)
					{
                        if (pet.petId == petId)
                        {
							MultiplayerBattleActivity.this.battle.swapEnemyPet(pet);
                            return;
                        }
                    }

                    MultiplayerBattleActivity.this.match.sendError(String.format("Invalid battle state (%s) for swapping a monster! (%d)",
						MultiplayerBattleActivity.this.battle.currentStage.name(), trainerId), MultiplayerBattleActivity.this.getBattleLogs());
                    return;
                }

                MultiplayerBattleActivity.this.match.sendError(String.format("Invalid battle state (%s) for swapping a monster! (%d)",
                    MultiplayerBattleActivity.this.battle.currentStage.name(), trainerId), MultiplayerBattleActivity.this.getBattleLogs());
            }
        });
    }

    /**
     * Works like petSwapped but for the pick stages, and it stops and hides the clock first. The
     * pet must be in battle.pets or battle.enemies, matching the trainer.
     */
    @Override
    public void petPicked(final int trainerId, final int petId)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                MultiplayerBattleActivity.this.timerView.setProgress(0.0f);
                MultiplayerBattleActivity.this.timerView.setVisibility(View.INVISIBLE);
                if (trainerId == GameService.getUserTrainer().id && MultiplayerBattleActivity.this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick)
				{
					for (BattlePet pet : MultiplayerBattleActivity.this.battle.pets)
					{
						if (pet.petId == petId)
						{
							MultiplayerBattleActivity.this.battle.pickPlayerPet(pet);
							return;
						}
					}
					MultiplayerBattleActivity.this.match.sendError(String.format("Invalid battle state (%s) for picking a monster! (%d)",
                    	MultiplayerBattleActivity.this.battle.currentStage.name(), trainerId), MultiplayerBattleActivity.this.getBattleLogs());
					
					return;
				}

				if (trainerId == MultiplayerBattleActivity.this.enemyTrainer.id && MultiplayerBattleActivity.this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyPetPick)
                {
					for (BattlePet pet : MultiplayerBattleActivity.this.battle.enemies)
					{
                        if (pet.petId == petId)
                        {
							MultiplayerBattleActivity.this.battle.pickEnemyPet(pet);
                            return;
                        }
                    }

                    MultiplayerBattleActivity.this.match.sendError(String.format("Invalid battle state (%s) for picking a monster! (%d)",
						MultiplayerBattleActivity.this.battle.currentStage.name(), trainerId), MultiplayerBattleActivity.this.getBattleLogs());
                    return;
                }

                MultiplayerBattleActivity.this.match.sendError(String.format("Invalid battle state (%s) for picking a monster! (%d)",
                    MultiplayerBattleActivity.this.battle.currentStage.name(), trainerId), MultiplayerBattleActivity.this.getBattleLogs());
            }
        });
    }

    /**
     * Shows the timeout label and plays a 1660 ms animation on it. The label moves from one parent
     * height down to half a parent height below its position while fading from opaque to
     * transparent.
     */
    protected void animateTimeout()
    {
		AnimationSet as = new AnimationSet(false);

		TranslateAnimation ta = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
			TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
			TranslateAnimation.RELATIVE_TO_PARENT, 0.5f);

		ta.setDuration(1660);
		as.addAnimation(ta);

		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(1660);
		aa.setFillAfter(true);
		as.addAnimation(aa);

		timeoutLabel.setVisibility(View.VISIBLE);
		timeoutLabel.startAnimation(as);
    }

    /**
     * Acts on behalf of whichever side is in its stage. A pick stage takes the last entry in that
     * side's available list. A turn stage performs ability id 1. Only the player's branches play
     * the timeout animation.
     */
    @Override
    public void timedOut()
    {
        // handle the timeout on the UI thread
        this.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                // No battle exists yet, so the timeout happened during loading and the player
                // leaves the match.
                if (MultiplayerBattleActivity.this.battle == null)
                {
                    // still waiting for a battle, flee
                    MultiplayerBattleActivity.this.flee();
                    return;
                }

                MultiPetBattle.MultiPetBattleStage stage = MultiplayerBattleActivity.this.battle.currentStage;
                MultiplayerBattleActivity.this.removePetPicker();
                if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick)
				{
                    MultiplayerBattleActivity.this.battle.pickPlayerPet(MultiplayerBattleActivity.this.battle.availablePets.get(MultiplayerBattleActivity.this.battle.availablePets.size() - 1));
                    MultiplayerBattleActivity.this.animateTimeout();
				}
				else if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyPetPick)
				{
                    MultiplayerBattleActivity.this.battle.pickEnemyPet(MultiplayerBattleActivity.this.battle.availableEnemies.get(MultiplayerBattleActivity.this.battle.availableEnemies.size() - 1));
				}
				else if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn)
				{
					MultiplayerBattleActivity.this.hideAbilities();
                    // A swap made in the picker but not yet sent is undone, so the local battle
                    // matches the pet last sent to the match.
                    if (MultiplayerBattleActivity.this.battle.currentPet.petId != MultiplayerBattleActivity.this.currentPetId)
                        MultiplayerBattleActivity.this.battle.swapPlayerPetId(MultiplayerBattleActivity.this.currentPetId);
                    MultiplayerBattleActivity.this.battle.performPetTurn(1);
                    MultiplayerBattleActivity.this.waitingForPlayerAction(false);
                    MultiplayerBattleActivity.this.animateTimeout();
				}
				else if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyTurn)
				{
                    MultiplayerBattleActivity.this.battle.performEnemyTurn(1);
				}

                MultiplayerBattleActivity.this.timerView.setProgress(0.0f);
                MultiplayerBattleActivity.this.timerView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Ends the battle as a disconnect if one was already created, then tells the player why.
     */
    @Override
    public void opponentDisconnected(final String msg)
    {
        this.runOnUiThread(new Runnable() 
        { 
            @Override
            public void run() {
                if (MultiplayerBattleActivity.this.battle != null)
                    MultiplayerBattleActivity.this.battle.endBattleWithDisconnect();
                MultiplayerBattleActivity.this.showAlert(msg);
            }
        });
    }

    /**
     * Disconnects and finishes even after a normal end; the alert is skipped once battleEnded has
     * set ended.
     */
    @Override
    public void disconnected(final String reason)
    {
        this.runOnUiThread(new Runnable() 
        {
            public void run()
            {
                MultiplayerBattleActivity.this.match.disconnect();
                MultiplayerBattleActivity.this.finish();
                if (!ended)
                {
                    MultiplayerBattleActivity.this.showAlert(reason);
                }
            }
        });
    }

    // BattleActivity overrides

    @Override
    protected void performEnemyTurn()
    {
    }

    /**
     * Only shows a waiting message; the enemy's actual pick arrives through petPicked.
     */
    @Override
    protected void pickEnemyPet()
    {
        this.msgLabel.setText("Waiting for opponent...");
        this.msgLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Ignores input unless the player is expected to act, so a second tap or a late timer tick
     * sends nothing. A pending local swap is sent before the move; for example, with currentPetId
     * 12 and current pet 15, sendPetSwap(15) goes out before sendMove.
     */
    protected void makeMove(int abilityId)
    {
        if (!this._waitingForPlayerAction)
        {
            // i could be taking an action before the server wants me to
            ZLog.e(this, String.format("Not waiting for player action, ignoring move"));
            return;
        }

        this.swappedPet = false;
        if (this.currentPetId != this.battle.currentPet.petId)
        {
            this.match.sendPetSwap(this.battle.currentPet.petId);
            this.currentPetId = this.battle.currentPet.petId;
        }

        this.match.sendMove(abilityId);
        // Clearing the wait flag here also stops updateClock from auto-moving again on the next
        // tick.
        MultiplayerBattleActivity.this.waitingForPlayerAction(false);
    }

    /**
     * A pick is ignored only when the player is not expected to act and the stage is not a player
     * pick. While a pet is active, choosing another one only swaps locally, and makeMove sends the
     * swap later. With no active pet, the pick goes straight to the match. The picker is closed in
     * every case that gets past the guard.
     */
    @Override
    public void pickerPickedPet(BattlePetPicker picker, final Pet pet)
    {
        if (!this._waitingForPlayerAction && this.battle.currentStage != MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick)
        {
            ZLog.e(this, String.format("Not waiting for player action, ignoring pet pick for %s", pet.name));
            return;
        }

        // i could be taking an action before the server wants me to
        boolean playerTurn = this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick || 
            (this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn && this.battle.currentBattle().petTurn == true);
        if (playerTurn && !this.eventsPlaying)
        {
            if (this.battle.currentPet != null)
            {
                if (this.battle.currentPet.petId != pet.id)
                    this.battle.swapPlayerPetId(pet.id);
            }
            else
            {
                this.match.sendPetPick(pet.id);
                this.currentPetId = pet.id;
                this.waitingForPlayerAction(false);
            }
        }

        this.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                MultiplayerBattleActivity.this.removePetPicker();
                MultiplayerBattleActivity.this.showSwapUI();
            }
        });
    }


    @Override
    protected void setBattleBackground()
    {
        // The zone index is the match seed modulo the zone count; for example, seed 17 with 5
        // zones gives index 2. The image name is kept in the intent for showBattleResults.
        List<Zone> zones = Model.allContent(this, Zone.class);

     	Zone zone = zones.get((int) (match.seed % zones.size()));
        this.getIntent().putExtra("background", zone.getImageName());

	    Drawable backgroundImage = zone.getLargeImage(this);
	    this.getBackground().setImageDrawable(backgroundImage);
	}

    @Override
    protected void multiPetBattleDidEnd()
    {
        this.showLoading();
        // The outcome reported to the match is the result of the last sub-battle in
        // battle.battles.
        boolean result = this.battle.battles.get(this.battle.battles.size() - 1).didWin();
        this.reportBattle(result);
        this.timerView.setVisibility(View.INVISIBLE);
        this.moveTimer.cancel();
        this.moveTimer = null;
    }

    public void reportBattle(boolean won)
    {
        this.match.reportBattleResult(won);
    }

    /**
     * Passes the enemy trainer, report, background and battle data to the results screen. The
     * enemy id list is empty when enemies were never loaded. Finishing this activity removes the
     * battle from the back stack.
     */
    protected void showBattleResults(final HashMap<String, Object> battleData)
    {
        MKMediaPlayer.getInstance().stopMusic();
        this.hideLoading();
        MonsterKingdomIntent intent = new MonsterKingdomIntent(this, ArenaResultsActivity.class);
        intent.putExtra("enemy_trainer", this.enemyTrainer);
        intent.putExtra("report", (HashMap<String, Object>)battleData.get("report"));
        intent.putExtra("background_image", this.getIntent().getStringExtra("background"));
        intent.putExtra("battle_data", battleData);
        ArrayList<Integer> enemyPetIds = new ArrayList<Integer>(3);
        if (this.enemies != null)
        {
            for (Pet enemy : this.enemies)
            {
                enemyPetIds.add(enemy.id);
            }
        }
        intent.putExtra("enemy_pet_ids", enemyPetIds);
        this.startActivity(intent);
        this.finish();
    }

    // Called when the battle ends
    @Override
    public void battleEnded(final HashMap<String, Object> battleData)
    {
        this.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                if (MultiplayerBattleActivity.this.petPicker != null)
                {
                    MultiplayerBattleActivity.this.removePetPicker();
                    MultiplayerBattleActivity.this.petPicker = null;
                }
                MKMediaPlayer.getInstance().stopMusic();
                ZPopupNotifier.notify(new ZPopupNotifier.ZPopupNotifierDelegate()
                {
                    public void notify(Object userInfo)
                    {
                        MultiplayerBattleActivity.this.showBattleResults(battleData);
                        
                        // Handled only when the battle data has a kiip_data entry.
                        if (battleData.containsKey("kiip_data"))
                            MultiplayerBattleActivity.this.handleKiipMoment((String)battleData.get("kiip_data"));
                    }
                }, battleData);
                MultiplayerBattleActivity.this.ended = true;
            }
        });
    }

    protected void updateClock()
    {
        // local clock advanced by one tick; it can drift from the server clock
        this.timerView.setProgress(this.timerView.progress + (CLOCK_FREQUENCY / (float)1000));
        // The clock acts only when it has reached totalTime, the player is expected to act, and no
        // events are playing. For example, with totalTime 20, the 134th tick reaches 20.1 and
        // triggers the default action.
        if (this.timerView.progress < this.timerView.totalTime || !this._waitingForPlayerAction || this.eventsPlaying)
            return;

        this.removePetPicker();

        // In PlayerTurn the default is ability id 1 through makeMove. In a pick stage it finds the
        // Pet matching the last available BattlePet and routes it through pickerPickedPet like a
        // manual pick.
        if (this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn)
        {
            this.makeMove(1);
        }
        else if (this.battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick)
        {
            BattlePet lastBattlePet = this.battle.availablePets.get(this.battle.availablePets.size() - 1);
            Pet lastPet = null;
            for (Pet pet : this.pets)
            {
                if (pet.id == lastBattlePet.petId)
                {
                    lastPet = pet;
                }
            }
            

            this.pickerPickedPet(this.petPicker, lastPet);
            return;
        }
    }

    /**
     * One runnable is reused for every tick posted by moveTimer.
     */
    protected Runnable updateClockRunnable = new Runnable() {
        @Override 
        public void run() {
            MultiplayerBattleActivity.this.updateClock();
        }
    };

    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.moveTimer != null)
        {
            this.moveTimer.cancel();
        }
    }

    @Override
    protected void flee()
    {
        this.showLoading();
        this.match.flee();
        // Before battleReady there is no battle to finish, so the activity disconnects and closes
        // at once; otherwise it stays open with the loading view shown.
        if (!this.isReady)
        {
            this.match.disconnect();
            this.finish();
        }
    }

    @Override
    protected boolean useAbility(AbilityPet abilityPet, AbilitySlider as)
    {
        // A move is sent only while the current sub-battle expects the player's pet to act;
        // otherwise false is returned.
        if (this.battle.currentBattle().petTurn)
        {
            this.makeMove(abilityPet.ability_id);
            return true;
        }
        return false;
    }


    @Override
    public void onResume() 
    {
        super.onResume();
        // A new timer is made on every resume, with its first tick at once and then at a fixed
        // rate. TimerTask runs off the UI thread, so each tick posts updateClockRunnable to the UI
        // thread.
        this.moveTimer = new Timer();
        this.moveTimer.scheduleAtFixedRate(new TimerTask() 
        {
            @Override
            public void run() 
            {
                MultiplayerBattleActivity.this.runOnUiThread(MultiplayerBattleActivity.this.updateClockRunnable);
            }
        }, 0, CLOCK_FREQUENCY);
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        // Setting the timer to null after cancelling it means onResume's new timer is the only one
        // running.
        if (this.moveTimer != null)
        {
            this.moveTimer.cancel();
            this.moveTimer = null;
        }
    }

}
