/*
 * Checks the News screen reached from Home: the unread count on Home, the order of items, the
 * button each news type shows and where it leads, and how cached news merges with newer items from
 * the server. news() taps the Home news button, follows to the new activity and waits until the
 * list has rows. subjects() reads each item's subject from the adapter, including rows that are
 * not laid out on screen.
 */
package com.evvetor.monsterkingdom;

import static com.evvetor.monsterkingdom.WallActivityTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.NewsItem;
import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Robolectric's graphics give a line 41 px at any text size, so on its default small screen NewsCell's
 * shrink-to-fit loop (ZUtils.getTextSize) never ends; a landscape tablet screen (the game runs landscape) has room.
 */
@RunWith(GameHostRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NewsActivityTest {
	/**
	 * Home activity started fresh in setUp for each test; news() opens the News screen from it.
	 */
	Activity home;

	@Before
	public void setUp() {
		GameHost.setUp();
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameHost.pastTutorial();
		home = GameHost.start();
	}

	Activity news() {
		home.findViewById(R.id.buttonWithAutohighlight1).performClick();
		Activity news = GameHost.follow(home);
		// Items load asynchronously, so the list is read only once it has children.
		GameHost.waitFor(() -> ((ListView) news.findViewById(R.id.newsLayout)).getChildCount() > 0);
		return news;
	}

	static String subjects(Activity news) {
		ListView list = news.findViewById(R.id.newsLayout);
		StringBuilder out = new StringBuilder();
		// Walks the adapter by getCount rather than the child views, so items scrolled off screen
		// still count.
		for (int i = 0; i < list.getCount(); i++) out.append(((NewsItem) list.getItemAtPosition(i)).subject).append(" | ");
		return out.toString();
	}

	@Test
	public void newsButtonShowsUnreadCountAndNewsNewestFirstWithEachTypesButton() {
		assertTrue(GameHost.texts(home).startsWith("Ash | 1000 | 20 / 20  energy | 100 | 20 | 5 |")); // the unread badge
		Activity news = news();
		assertEquals("Rowan wrote on your wall | Award progress | New icons! | Rowan wants to be friends! | Welcome to Monster Kingdom! | ", subjects(news));
		// The second field is matched loosely by [^|]+, so the test does not fix its text.
		assertTrue(GameHost.texts(news).matches("Rowan wrote on your wall \\| [^|]+ \\| Welcome to the Kingdom! Fancy a spar\\? \\| View Wall-to-Wall \\| Award progress \\|.*"));
		ListView list = news.findViewById(R.id.newsLayout);
		// Each row holds the button text, the activity it starts and the TRAINER_ID extra; 0 is
		// also getIntExtra's default, so the icon row passes whether or not the extra is set.
		Object[][] buttons = {{"View Your Awards", AwardsActivity.class, GameServer.trainer(GameHost.loginId()).get("id")},
				{"Change Your Icon ", IconPickerActivity.class, 0}, {"View Their Profile", ProfileActivity.class, 5}};
		for (int i = 0; i < buttons.length; i++) {
			// Rows 1 to 3 are checked here; row 0, the wall post, is followed at the end because
			// it is opened with follow.
			TextView button = list.getChildAt(i + 1).findViewById(R.id.textButton);
			assertEquals(buttons[i][0], button.getText().toString());
			button.performClick();
			// getNextStartedActivity consumes the intent, so each pass sees only the activity its
			// own click started.
			Intent started = shadowOf(news).getNextStartedActivity();
			assertEquals(((Class<?>) buttons[i][1]).getName(), started.getComponent().getClassName());
			assertEquals(buttons[i][2], started.getIntExtra(TrainerSpecificActivity.TRAINER_ID, 0));
		}
		list.getChildAt(0).findViewById(R.id.textButton).performClick();
		Activity wall = GameHost.follow(news);
		waitForText(wall, "Fancy a spar?");
		assertTrue(GameHost.texts(wall).startsWith("Wall-to-Wall with Rowan | Rowan |"));
	}

	@Test
	public void newsCachedOnTheDeviceJoinTheServersNewerNews() {
		news();
		// The next news request returns one newer item; the expected list has it in front of the
		// cached items, not in their place.
		GameServer.answerNext("GET news_items", 200, "{\"news_items\":[{\"id\":77,\"news_type\":3,\"subject\":\"Emberpup evolved!\",\"body\":\"\",\"created_at\":\"2030-01-01T00:00:00Z\"}]}");
		assertEquals("Emberpup evolved! | Rowan wrote on your wall | Award progress | New icons! | Rowan wants to be friends! | Welcome to Monster Kingdom! | ", subjects(news()));
	}
}
