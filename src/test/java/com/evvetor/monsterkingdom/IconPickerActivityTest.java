package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class IconPickerActivityTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	@Test
	public void picksAnUnlockedIconAndExplainsALockedOne() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		Activity home = GameHost.start();
		ImageView icon = home.findViewById(R.id.trainerIcon);
		assertEquals(R.drawable.icon_1, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		Activity picker = GameHost.follow(home);
		TableLayout table = picker.findViewById(R.id.iconTable);
		// The table fills asynchronously, so the test waits for its single row before it reads any
		// cell.
		GameHost.waitFor(() -> table.getChildCount() == 1);
		ViewGroup icons = (ViewGroup) table.getChildAt(0);
		assertEquals(4, icons.getChildCount());
		// The fourth cell carries a second child, the lock, which marks it as a locked icon.
		assertEquals(2, ((ViewGroup) icons.getChildAt(3)).getChildCount()); // icon and lock
		icons.getChildAt(3).performClick();
		WallActivityTest.waitForText(picker, "Win 10 battles to unlock this icon.");
		// The locked tap must not reach the server, so no set_icon request has been recorded yet.
		assertTrue(GameServer.requests.stream().noneMatch(r -> r.startsWith("POST trainers/set_icon")));

		icons.getChildAt(1).performClick();
		GameHost.waitFor(picker::isFinishing);
		assertTrue(GameServer.requests.contains("POST trainers/set_icon {\"format\":\"json\",\"version\":\"1.9.9.1\",\"icon_id\":\"2\"}"));
		// The Home icon changes only once the new image arrives, so the test polls until its
		// drawable no longer comes from the first icon resource.
		GameHost.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.icon_1); // icon_2, a downloaded image
	}
}
