/*
 * Drives the team picker opened from the zone launcher and from the Tasks screen. Picked pets sit
 * in one row and the rest in a gallery, and a tap moves a pet between them. Done saves the team on
 * the server, and going back to the caller must show the new team. names() reads each card's pet
 * name in child order, so both rows can be compared as lists.
 */
package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evvetor.monsterkingdom.view.PetInfoCard;
import com.evvetor.standin.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class PetPickerTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	static List<String> names(ViewGroup cards) {
		List<String> out = new ArrayList<>();
		// Every child is cast to PetInfoCard, so the group must hold nothing but cards.
		for (int i = 0; i < cards.getChildCount(); i++) out.add(((PetInfoCard) cards.getChildAt(i)).getPet().name);
		return out;
	}

	@Test
	public void chooseTheTeam() {
		String login = GameHost.loginId();
		GameServer.addPlayer(login, "Ash");
		// The third argument is the level the team strip shows later, 7 for the Sparkit and 6 for
		// the Sproutling.
		GameServer.addPet(login, 2, 6);
		int sproutling = GameServer.addPet(login, 3, 6), sparkit = GameServer.addPet(login, 4, 7);
		ZoneLauncherActivity launcher = ZoneLauncherTest.launcher(21);
		launcher.findViewById(R.id.teamBackground).performClick();
		PetPickerActivity picker = GameHost.follow(launcher);
		ViewGroup picked = picker.findViewById(R.id.pickedPets), gallery = picker.findViewById(R.id.petsGallery);
		assertEquals(List.of("Emberpup"), names(picked));
		// Only the first three gallery cards are checked.
		assertEquals(List.of("Sparkit", "Sproutling", "Tidefin"), names(gallery).subList(0, 3));
		// Each pick takes gallery position 0, so three picks move the first three gallery pets
		// into the team in order.
		ZoneLauncherTest.pick(picker, 0);
		ZoneLauncherTest.pick(picker, 0);
		ZoneLauncherTest.pick(picker, 0);
		assertEquals(List.of("Emberpup", "Sparkit", "Sproutling"), names(picked));
		assertEquals("Tidefin", names(gallery).get(0));
		// Tapping a picked card takes it out of the team and puts it back at the head of the
		// gallery.
		picked.getChildAt(0).performClick();
		GameHost.idle();
		assertEquals(List.of("Sparkit", "Sproutling"), names(picked));
		assertEquals("Emberpup", names(gallery).get(0));
		picker.findViewById(R.id.doneButton).performClick();
		GameHost.waitFor(picker::isFinishing);
		// The saved team holds the ids in picked order.
		assertEquals(List.of(sparkit, sproutling), GameServer.trainer(login).get("active_team_ids"));
		GameHost.back(picker, launcher);
		assertEquals("7 | Sparkit | 6 | Sproutling | ", ZoneLauncherTest.texts(launcher.findViewById(R.id.currentTeam)));

		TasksActivity tasks = TasksTest.tasks(launcher); // the same from the Tasks screen's team strip
		tasks.findViewById(R.id.petsLayout).performClick();
		PetPickerActivity fromTasks = GameHost.follow(tasks);
		((ViewGroup) fromTasks.findViewById(R.id.pickedPets)).getChildAt(0).performClick();
		GameHost.idle();
		fromTasks.findViewById(R.id.doneButton).performClick();
		GameHost.waitFor(fromTasks::isFinishing);
		GameHost.back(fromTasks, tasks);
		assertEquals(List.of(sparkit), GameServer.trainer(login).get("active_team_ids"));
		// With one pet left, the second team card on the Tasks screen is hidden but keeps its
		// space (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, tasks.findViewById(R.id.petCard2).getVisibility());
	}

	@Test
	public void doneNeedsAMonsterAndAnUnchangedTeamSendsNothing() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		ZoneLauncherActivity launcher = ZoneLauncherTest.launcher(21);
		launcher.findViewById(R.id.teamBackground).performClick();
		PetPickerActivity picker = GameHost.follow(launcher);
		ViewGroup picked = picker.findViewById(R.id.pickedPets);
		View done = picker.findViewById(R.id.doneButton);
		// Removes the only team member, which leaves Done unclickable.
		picked.getChildAt(0).performClick();
		assertFalse(done.isClickable());
		// Sends a real touch, because performClick would call the listener whether or not the view
		// is clickable.
		ZoneLauncherTest.touch(done, 10, 10);
		assertFalse(picker.isFinishing());
		ZoneLauncherTest.pick(picker, 0);
		ZoneLauncherTest.touch(done, 10, 10);
		assertTrue(picker.isFinishing());
		// Picking the same single pet again leaves the team as it was, so Done closes with
		// RESULT_CANCELED and sends no PUT.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertTrue(GameServer.requests.stream().noneMatch(r -> r.startsWith("PUT trainers")));
	}
}
