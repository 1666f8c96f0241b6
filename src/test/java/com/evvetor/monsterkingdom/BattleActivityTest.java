/*
 * Plays battles through the UI against GameServer. The helpers wait for the player's turn (ready),
 * drag an ability slider up to use it (use) and repeat that until the battle ends (fight). Others
 * answer the monster picker (pick) and read story scenes (sceneSays). lastRequest, pet and
 * resultImage read what the server received and what the results popup shows. The tests cover a
 * tutorial fight with its scenes, a refused ability with the battle menu, a monster swap, nested
 * animation steps with an ability removed from the battle table, and buff icons with auto fight.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.ShopActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.models.Ability;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.view.AbilitySlider;
import com.evvetor.monsterkingdom.view.AbilityView;
import com.evvetor.monsterkingdom.view.BattleTaskView;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.network.JsonUtils;
import com.evvetor.pokebattleengine.BattleAbility;
import com.evvetor.standin.GameServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class BattleActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** The player's turn: the ability sliders are up and waiting for a drag. */
	static boolean ready(BattleActivity battle) {
		ViewGroup sliders = battle.findViewById(R.id.linearAbilities);
		// The first slider's animation must be gone too, so a drag is never sent while the sliders
		// are still sliding in.
		return battle._waitingForPlayerAction && sliders.getVisibility() == View.VISIBLE && sliders.getChildCount() > 0
				&& sliders.getChildAt(0).getVisibility() == View.VISIBLE && sliders.getChildAt(0).getAnimation() == null;
	}

	static AbilitySlider slider(BattleActivity battle, String ability) {
		ViewGroup sliders = battle.findViewById(R.id.linearAbilities);
		for (int i = 0; i < sliders.getChildCount(); i++)
			if (((TextView) sliders.getChildAt(i).findViewById(R.id.abilityName)).getText().toString().equals(ability)) return (AbilitySlider) sliders.getChildAt(i);
		throw new AssertionError("no slider " + ability);
	}

	/** Drags the ability's slider all the way up, then lets its use animation run. */
	static void use(BattleActivity battle, String ability) {
		View slider = slider(battle, ability);
		long t = SystemClock.uptimeMillis();
		// Down at y 1000 and up at y 0 drags the slider its full height upward, which uses the
		// ability.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 1000, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 0, 0));
		// Capped at 40 idle passes, because a refused ability leaves the player's turn open and
		// the loop must still end.
		for (int i = 0; i < 40 && battle._waitingForPlayerAction; i++) GameHost.idle();
	}

	/** Uses this ability on each turn until the battle ends. */
	static void fight(BattleActivity battle, String ability) {
		while (true) {
			// The null check covers the time before the battle data arrives. didEnd is checked
			// first because no turn follows the end.
			GameHost.waitFor(() -> battle.battle != null && battle.battle.didEnd() || ready(battle)); // the battle is set up once its data is in
			if (battle.battle.didEnd()) return;
			use(battle, ability);
		}
	}

	/** Taps a monster of the pet picker showing; returns the picker's title. */
	static String pick(BattleActivity battle, int position) {
		// A non-null parent means the picker is attached and showing.
		GameHost.waitFor(() -> battle.petPicker != null && battle.petPicker.getParent() != null);
		String title = ((TextView) battle.petPicker.findViewById(R.id.pickerText)).getText().toString();
		((ViewGroup) battle.petPicker.findViewById(R.id.petLayout)).getChildAt(position).performClick();
		// The picker field goes back to null once the choice is taken.
		GameHost.waitFor(() -> battle.petPicker == null);
		return title;
	}

	static String lastRequest() {
		// Throws if no request has been recorded yet.
		return GameServer.requests.get(GameServer.requests.size() - 1);
	}

	static Map<String, Object> pet(Object trainerId) {
		// Returns the first pets row whose trainer_id matches; throws if there is none.
		return GameServer.rows("pets", "trainer_id", trainerId).get(0);
	}

	/** The victory or defeat image of the results popup showing. */
	static int resultImage() {
		ImageView image = ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.resultImage);
		// Returns the resource id the drawable was created from, to compare against the victory
		// and defeat images.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	static void sceneSays(Activity scene, String line) {
		TextView text = scene.findViewById(R.id.textView);
		// Waits until the line starts appearing; the tap below then fills it in at once.
		GameHost.waitFor(() -> text.getText().length() > 0);
		scene.findViewById(R.id.layout).performClick(); // shows the whole line at once
		GameHost.waitFor(() -> text.getText().toString().equals(line));
		// Skip leaves the scene so the next screen can follow.
		scene.findViewById(R.id.skipButton).performClick();
	}

	@Test
	public void fightTheTrainingDummyWithItsStoryScenes() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		TasksActivity tasks = TasksTest.tasks(ZoneLauncherTest.launcher(8));
		// Zone 8's first task completes at once with a +20 popup; the second row then turns into a
		// battle task.
		TasksTest.row(tasks, 0).goButton.performClick();
		ZoneLauncherTest.shows(tasks, "[dialog] +20");
		ZoneLauncherTest.closePopup();
		GameHost.waitFor(() -> TasksTest.row(tasks, 1) instanceof BattleTaskView);
		ZoneLauncherTest.touch(TasksTest.row(tasks, 1).goButton, 1, 1);
		Activity scene = GameHost.follow(tasks);
		sceneSays(scene, "Time for your first fight! Knock over that Training Dummy.");
		GameHost.back(scene, tasks);
		BattleActivity battle = GameHost.follow(tasks);
		shows(battle, "75 / 75 life | 35 / 35 mana | 75 / 75 life | 35 / 35 mana | Attack | 10 | Fireball |");
		use(battle, "Attack");
		// Attack's 10 damage shows as -10.
		shows(battle, "-10");
		fight(battle, "Attack");
		Activity after = GameHost.follow(battle);
		// The saved battle carries the task id, one enemy, one of the player's monsters and a win.
		assertTrue(lastRequest(), lastRequest().matches("PUT battles/\\d+ .*\"task_id\":\"10002\".*\"enemy_order\":\\[\\d+\\].*\"results\":\\[true\\],\"pet_order\":\\[\\d+\\]\\}"));
		sceneSays(after, "Great job! You're a natural.");
		GameHost.back(after, battle);
		// Leaving the after-battle scene also ends the battle screen.
		assertTrue(battle.isFinishing());
		GameHost.back(battle, tasks);
		shows(tasks, "Training Camp - 40% complete", "[dialog] +30 | dollars | +60 |");
		assertEquals(R.drawable.battleresults_successtext, resultImage());
		assertEquals(View.INVISIBLE, ZPopupQueue.getSharedQueue().getCurrentPopup().getView().findViewById(R.id.wallButton).getVisibility());
		ZoneLauncherTest.closePopup();
		// Winning this fight moves the tutorial to step 10.
		assertEquals(10, ZoneLauncherTest.tutorialStep());
	}

	@Test
	public void shortOfManaAnAbilityIsGreyedAndRefusedAndTheMenuInspectsAndFlees() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		// Five mana is not enough for Fireball, so its icon gets a colour filter and Attack's does
		// not.
		pet(GameServer.trainer(GameHost.loginId()).get("id")).put("total_mana", 5);
		TrainingArenaActivity arena = TrainingArenaActivityTest.arena();
		BattleActivity battle = TrainingArenaActivityTest.fightMira(arena);
		GameHost.waitFor(() -> ready(battle));
		shows(battle, "75 / 75 life | 5 / 5 mana | 120 / 120 life | 50 / 50 mana | Attack | 10 | Fireball |");
		assertNotNull(((ImageView) slider(battle, "Fireball").findViewById(R.id.abilityIcon)).getDrawable().getColorFilter());
		assertNull(((ImageView) slider(battle, "Attack").findViewById(R.id.abilityIcon)).getDrawable().getColorFilter());
		use(battle, "Fireball");
		// Fireball is refused: it is still the player's turn and the enemy's life is unchanged.
		assertTrue(ready(battle));
		assertTrue(GameHost.texts(battle).contains("| 120 / 120 life |"));
		for (int tap = 0; tap < 2; tap++) { // a second tap on the selected ability shows its details over the battle
			long t = SystemClock.uptimeMillis();
			slider(battle, "Attack").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			slider(battle, "Attack").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
			GameHost.idle();
		}
		AbilityView details = null;
		RelativeLayout layout = battle.findViewById(R.id.layout);
		for (int i = 0; i < layout.getChildCount(); i++) if (layout.getChildAt(i) instanceof AbilityView) details = (AbilityView) layout.getChildAt(i);
		details.performClick(); // tapping the details hides them and reminds how to use the ability
		GameHost.waitFor(() -> GameHost.texts(battle).contains("Slide the ability up to use it!"));

		ViewGroup menu = battle.findViewById(R.id.menuButton);
		// Child 0 opens the menu; child 2 shows the player's monster, child 3 the opponent's, and
		// child 1 flees.
		menu.getChildAt(0).performClick();
		menu.getChildAt(2).performClick();
		shows(battle, "[dialog] 1 | Emberpup |");
		ZoneLauncherTest.closePopup();
		menu.getChildAt(3).performClick();
		shows(battle, "[dialog] 4 | Sproutling |");
		ZoneLauncherTest.closePopup();
		menu.getChildAt(1).performClick();
		GameHost.waitFor(battle::isFinishing);
		// Fleeing is saved as a loss.
		assertTrue(lastRequest(), lastRequest().matches("PUT battles/\\d+ .*\"results\":\\[false\\].*"));
		GameHost.back(battle, arena);
		// The loss costs 4 rating points (1000 to 996) and leaves 18 of 20 energy.
		shows(arena, "996 | 18 / 20  energy", "[dialog] +0 | dollars | -4.00 | rating points |");
		assertEquals(R.drawable.battleresults_defeattext, resultImage());
	}

	@Test
	public void aSwappedInMonsterJoinsThePickOrder() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		// A second monster on the active team makes the picker appear when the battle starts.
		int rockling = GameServer.addPet(GameHost.loginId(), 5, 1);
		((List<Object>) GameServer.trainer(GameHost.loginId()).get("active_team_ids")).add(rockling);
		// The first monster of trainer 6 gets 20 life, so the fight ends quickly.
		pet(6).put("total_life", 20);
		BattleActivity battle = TrainingArenaActivityTest.fightMira(TrainingArenaActivityTest.arena());
		assertEquals("Pick Your Monster!", pick(battle, 0));
		GameHost.waitFor(() -> ready(battle));
		battle.myTeamButton.performClick();
		// Swapping during a turn reopens the picker with a different title.
		assertEquals("Pick your next monster!", pick(battle, 1));
		GameHost.waitFor(() -> ready(battle));
		shows(battle, "| Attack | 8 | Bubble Shield |");
		fight(battle, "Attack");
		GameHost.waitFor(battle::isFinishing);
		// pet_order lists only the swapped-in monster.
		assertTrue(lastRequest(), lastRequest().matches(".*\"results\":\\[true\\],\"pet_order\":\\[" + rockling + "\\]\\}"));
	}

	/** An animation plays its steps one after another, a group's steps among them; an ability the battle table lacks is left out of the fight. */
	@Test
	public void animationStepsPlayInTurnAndAnAbilityTheBattleLacksIsLeftOut() throws Exception {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		pet(6).put("total_life", 20);
		TrainingArenaActivity arena = TrainingArenaActivityTest.arena();
		String step = "{\"type\":\"wait\",\"duration\":100}";
		// Ability 1's animation becomes a serial of: one wait, a nested serial of two waits, then
		// one more wait.
		Model.find(arena, Ability.class, 1).android_animations = JsonUtils.getMapper().readValue("{\"type\":\"serial\",\"children\":[" + step
				+ ",{\"type\":\"serial\",\"children\":[" + step + "," + step + "]}," + step + "]}", HashMap.class);
		// Entry 2 is dropped from the battle table, so the current monster is built without that
		// ability.
		BattleAbility._abilities.remove(2); // Emberpup's Fireball
		BattleActivity battle = TrainingArenaActivityTest.fightMira(arena);
		GameHost.waitFor(() -> ready(battle));
		assertNull(battle.battle.currentPet.abilityById(2));
		use(battle, "Attack");
		View pet = battle._leftPlayer.petView;
		// The nested serial's waits are flattened into the outer set, which gives four steps.
		GameHost.waitFor(() -> pet.getAnimation() instanceof ZAnimationSet && ((ZAnimationSet) pet.getAnimation()).getAnimations().size() == 4);
		List<Animation> steps = ((ZAnimationSet) pet.getAnimation()).getAnimations();
		// Each 100 ms wait starts where the previous one ends: offsets 0, 100, 200 and 300.
		for (int i = 0; i < 4; i++) assertEquals(100 * i, steps.get(i).getStartOffset());
		fight(battle, "Attack");
		GameHost.waitFor(battle::isFinishing);
	}

	@Test
	public void buffIconsExplainThemselvesAndAutoFightPlaysOnIntoSuddenDeath() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		int rockling = GameServer.addPet(GameHost.loginId(), 5, 1);
		List<Object> team = (List<Object>) GameServer.trainer(GameHost.loginId()).get("active_team_ids");
		team.set(0, rockling);
		// Both sides get 200 life, so the fight lasts into sudden death.
		GameServer.rows("pets", "id", rockling).get(0).put("total_life", 200);
		pet(6).put("total_life", 200);
		BattleActivity battle = TrainingArenaActivityTest.fightMira(TrainingArenaActivityTest.arena());
		GameHost.waitFor(() -> ready(battle));
		use(battle, "Bubble Shield");
		GameHost.waitFor(() -> ready(battle));
		View icon = ((ViewGroup) ((ViewGroup) ((ViewGroup) battle.findViewById(R.id.myBuffsLayout)).getChildAt(0)).getChildAt(0)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// While the finger is down, the icon shows the shield's effect and turns left; on release
		// the text is gone.
		assertTrue(GameHost.texts(battle).contains("reduces all attack damage by 6 | turns left: 3 |"));
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertFalse(GameHost.texts(battle).contains("turns left"));

		battle.findViewById(R.id.autoFight).performClick();
		shows(battle, "Sudden Death!");
		// Auto fight plays the turns itself, so the sliders never wait for a drag.
		assertFalse(ready(battle));
		GameHost.waitFor(battle::isFinishing);
		// Either outcome is accepted.
		assertTrue(lastRequest(), lastRequest().matches("PUT battles/\\d+ .*\"results\":\\[(true|false)\\].*"));
	}
}
