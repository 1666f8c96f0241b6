/*
 * Buys the parts of a craftable item and then assembles it. The crafting screen lists the item
 * with its part counts, each tap on the crafting button adds one part, and once six parts are in,
 * the button reads Craft and a seventh tap makes the item.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.ShopActivityTest.shows;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class CraftingActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	@Test
	public void buyThePartsThenAssembleTheItem() {
		ShopActivity shop = ShopActivityTest.openShop(500, 20);
		ShopActivityTest.select(shop, R.id.textItems, 2);
		shows(shop, "Dragon Crest", "CRAFT");
		shop.findViewById(R.id.textBuy).performClick();
		Activity crafting = GameHost.follow(shop);
		// parts holds the expected end of the texts and grows by one count per purchase.
		String parts = " | 20 |";
		shows(crafting, "Dragon Crest | Crafted from six crest pieces. +20 life, +5 attack, +5 mana." + parts);
		for (int i = 0; i < 6; i++) {
			crafting.findViewById(R.id.craftingItemButton).performClick();
			// Each pass prepends " | 1" before checking: after the first tap the texts must
			// contain " | 1 | 20 |", and after the sixth " | 1 | 1 | 1 | 1 | 1 | 1 | 20 |".
			shows(crafting, parts = " | 1" + parts);
		}
		shows(crafting, "mana. | 1 | 1 | 1 | 1 | 1 | 1 | Craft |");
		crafting.findViewById(R.id.craftingItemButton).performClick();
		String crafted = shows(crafting, "Dragon Crest | 1 | Crafted", "[dialog] You crafted a Dragon Crest!");
		// After the item is made, no two adjacent counts of 1 remain, so the parts were used up.
		assertFalse(crafted, crafted.contains("| 1 | 1 |"));
	}
}
