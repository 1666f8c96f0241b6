/*
 * Checks renaming through the shop: buying the selected reward opens a rename screen. There,
 * entering Ash brings a prompt to choose a new username, and entering Misty is accepted and shows
 * at the start of the shop's texts.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.ShopActivityTest.shows;
import static com.evvetor.monsterkingdom.ShopActivityTest.tapPopup;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class ChangeNameActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	@Test
	public void newNameShowsInTheStatusBarButTheSameNameIsRefused() {
		ShopActivity shop = ShopActivityTest.openShop(100, 20);
		ShopActivityTest.select(shop, R.id.textRewards, 1);
		shop.findViewById(R.id.textBuy).performClick();
		// follow waits until the shop starts another activity and then launches it, so the rename
		// screen exists only after the buy click.
		Activity rename = GameHost.follow(shop);
		EditText name = rename.findViewById(R.id.editText1);
		name.setText("Ash");
		rename.findViewById(R.id.buttonWithAutohighlight1).performClick();
		shows(rename, "[dialog] Choose a new username or press your phone's back button.");
		// Dismisses the prompt so the second submission starts with no popup showing.
		tapPopup(rename, R.id.doneButton);
		name.setText("Misty");
		rename.findViewById(R.id.buttonWithAutohighlight1).performClick();
		shows(rename, "[dialog] You are now known as Misty!");
		// The shop still lies under the rename screen, and its status texts already begin with the
		// new name.
		shows(shop, "Misty | ", "energy | 100 | 0 |");
		tapPopup(rename, R.id.doneButton);
		// The done tap on the success popup is what finishes the rename screen; waitFor fails
		// after 30 s if it never does.
		GameHost.waitFor(rename::isFinishing);
	}
}
