/*
 * Checks SpringboardButtons with two instances linked to retract each other, each given three
 * plain Views, by clicking their first Views in turn and reading the others' visibility after each
 * click.
 */
package com.evvetor.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** HomeScreenActivity's menu and social springboards: the first button toggles the rest; opening one closes the other. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpringboardButtonsTest {
	/**
	 * Adds three new Views in order, so index 0 is the toggle and the others are the ones it shows
	 * or hides.
	 */
	static View[] fill(SpringboardButtons menu) {
		View[] buttons = new View[3];
		for (int i = 0; i < 3; i++) {
			buttons[i] = new View(RuntimeEnvironment.getApplication());
			menu.addButton(buttons[i]);
		}
		return buttons;
	}

	@Test
	public void toggleShowsOthersAndRetractsPartner() {
		SpringboardButtons menu = new SpringboardButtons(RuntimeEnvironment.getApplication(), null);
		SpringboardButtons social = new SpringboardButtons(RuntimeEnvironment.getApplication(), null);
		// Linked in both directions, so whichever set opens closes the other, as the clicks below
		// check.
		menu.retractWhenExtending(social);
		social.retractWhenExtending(menu);
		View[] m = fill(menu), s = fill(social);
		assertEquals(View.VISIBLE, m[0].getVisibility());
		assertEquals(View.GONE, m[2].getVisibility());

		m[0].performClick();
		assertEquals(View.VISIBLE, m[1].getVisibility());
		assertEquals(View.VISIBLE, m[2].getVisibility());

		s[0].performClick();
		assertEquals(View.VISIBLE, s[2].getVisibility());
		assertEquals(View.GONE, m[1].getVisibility());
		assertEquals(View.GONE, m[2].getVisibility());

		// Clicking the same toggle again closes social.
		s[0].performClick();
		assertEquals(View.GONE, s[1].getVisibility());
	}
}
