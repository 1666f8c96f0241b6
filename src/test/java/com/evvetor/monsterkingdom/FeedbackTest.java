package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.evvetor.standin.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHostRunner.class)
public class FeedbackTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	@Test
	public void feedbackIsSentThankedAndTheScreenCloses() {
		// Item 2 of menuButtons is Feedback, as the comment on ForumTest.open lists.
		FeedbackActivity feedback = ForumTest.open(ForumTest.home().get(), R.id.menuButtons, 2);
		((EditText) feedback.findViewById(R.id.editText1)).setText("More monsters please!");
		feedback.findViewById(R.id.buttonWithAutohighlight1).performClick();
		SignupTest.waitForText(feedback, "[dialog] Thanks for your feedback!");
		assertEquals("More monsters please!", GameServer.rows("feedbacks").get(0).get("entry"));
		// The thanks popup alone does not close the screen.
		assertFalse(feedback.isFinishing());
		SignupTest.popup().findViewById(R.id.doneButton).performClick();
		// One frame's idle lets the done tap take effect and finish the screen.
		GameHost.idle();
		assertTrue(feedback.isFinishing());
	}
}
