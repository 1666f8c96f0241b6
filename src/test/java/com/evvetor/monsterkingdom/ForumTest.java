package com.evvetor.monsterkingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvetor.network.HTTPRequest;
import com.evvetor.standin.GameServer;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(GameHostRunner.class)
public class ForumTest {
	@Before
	public void setUp() {
		GameHost.setUp();
	}

	/** A player past the tutorial, 5 energy short of full, starts the game; Home's controller, to play the system's pause/resume. */
	static ActivityController<HomeScreenActivity> home() {
		GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameServer.trainer(GameHost.loginId()).put("current_energy", 15);
		GameHost.pastTutorial();
		Activity launcher = GameHost.launch(new Intent(RuntimeEnvironment.getApplication(), MonsterKingdomActivity.class));
		// Waits only for the launcher to start Home. Home is then built with its own controller
		// rather than GameHost.launch, so the caller can pause and resume it.
		GameHost.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(HomeScreenActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	/** Opens a Home springboard (menuButtons: 1 Help, 2 Feedback, 3 Preferences; socialButtons: 3 Forums) and taps its item. */
	static <A extends Activity> A open(Activity home, int springboard, int item) {
		RelativeLayout menu = home.findViewById(springboard);
		// The menu's children appear only after Home has laid them out; without the wait,
		// getChildAt(item) would return null.
		GameHost.waitFor(() -> menu.getChildAt(item) != null);
		// Child 0 is the springboard's toggle and opens the menu before the item is tapped.
		menu.getChildAt(0).performClick();
		menu.getChildAt(item).performClick();
		return GameHost.follow(home);
	}

	/** Waits until the web screen shows this many pages, the top one loaded. */
	static void waitForPages(ForumActivity forum, int pages) {
		// All three must hold at once: the stack size, the loading overlay removed from its
		// parent, and a page recorded for the top view.
		GameHost.waitFor(() -> forum.webViewQueue.size() == pages && forum.overlay.getParent() == null && page(forum.currentWebView()) != null);
	}

	static String page(WebView view) {
		// The page comes from the ShadowWebViewLoadsPages shadow of the view; waitForPages treats
		// null as not yet loaded.
		return ((ShadowWebViewLoadsPages) Shadow.extract(view)).page;
	}

	/** A tap on the link with this text in the top page: the page's client is asked about the link's address. */
	static void tap(ForumActivity forum, String link) {
		WebView view = forum.currentWebView();
		// The link text must directly follow the href's closing quote and angle bracket, so <a
		// href="/forums/2">Topic< gives the group /forums/2.
		Matcher href = Pattern.compile("href=\"([^\"]*)\">" + link + "<").matcher(page(view));
		assertTrue(href.find());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, URI.create(shadowOf(view).getLastLoadedUrl()).resolve(href.group(1)).toString());
		GameHost.idle();
	}

	@Test
	public void forumsSignInLoadAndFollowTheirLinks() {
		ForumActivity forum = open(home().get(), R.id.socialButtons, 3);
		waitForPages(forum, 1);
		// The sign-in is taken to be the request logged just before the last GET forums.
		int signin = GameServer.requests.lastIndexOf("GET forums") - 1;
		assertTrue(GameServer.requests.get(signin).matches("POST signins .*login_id=" + GameHost.loginId() + ".*"));
		TextView title = forum.findViewById(R.id.titleLabel);
		tap(forum, "Topic");
		waitForPages(forum, 2);
		assertEquals(View.VISIBLE, forum.backButton.getVisibility());
		// The first page stays in the queue but hidden under the second.
		assertEquals(View.INVISIBLE, forum.webViewQueue.get(0).getVisibility());
		tap(forum, "Title");
		// The Title link sets the screen's title label.
		assertEquals("Monster Forums", title.getText().toString());
		tap(forum, "Next"); // back=false: in the same view
		waitForPages(forum, 2);
		tap(forum, "Reload");
		waitForPages(forum, 2);
		// Counts exact matches of GET forums/2 in the server's log; the reload must have fetched
		// that page again.
		assertEquals(2, GameServer.requests.stream().filter("GET forums/2"::equals).count());
		forum.findViewById(R.id.backButton).performClick();
		assertEquals(1, forum.webViewQueue.size());
		// Going back to the first page clears the title and hides the back button.
		assertEquals("", title.getText().toString());
		assertEquals(View.INVISIBLE, forum.backButton.getVisibility());
		assertEquals(View.VISIBLE, forum.webViewQueue.get(0).getVisibility());

		tap(forum, "Site");
		Intent site = shadowOf(forum).getNextStartedActivity();
		// An outside link leaves the app through an ACTION_VIEW intent for its address.
		assertEquals(Intent.ACTION_VIEW + " http://example.com/", site.getAction() + " " + site.getData());
		tap(forum, "Hello");
		assertTrue(GameHost.texts(forum).contains("[dialog] Welcome!"));
		SignupTest.popup().findViewById(R.id.doneButton).performClick();
		tap(forum, "Rowan");
		Activity profile = GameHost.follow(forum);
		assertEquals(ProfileActivity.class, profile.getClass());
		GameHost.waitFor(() -> GameHost.texts(profile).contains("Rowan"));
		WebView page = forum.currentWebView();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, HTTPRequest.host + "/profile?me"); // no trainer id: nothing opens
		// null means no activity was started.
		assertNull(shadowOf(forum).getNextStartedActivity());
		tap(forum, "Close");
		assertTrue(forum.isFinishing());
	}

	@Test
	public void helpLoadsItsPageAndBackPopsThenCloses() {
		ForumActivity help = open(home().get(), R.id.menuButtons, 1);
		// open's result type is only inferred, so the runtime class is checked here.
		assertEquals(HelpActivity.class, help.getClass());
		waitForPages(help, 1);
		assertTrue(page(help.currentWebView()).contains("Monster Kingdom: help<"));
		tap(help, "Topic");
		waitForPages(help, 2);
		tap(help, "Back");
		assertEquals(1, help.webViewQueue.size());
		// With one page left, back closes the screen.
		help.onBackPressed();
		assertTrue(help.isFinishing());
	}

	@Test
	public void termsOpenFromSignupWithTheTermsPage() {
		// No player has been added, so start lands on the signup screen.
		Activity signup = GameHost.start();
		signup.findViewById(R.id.termsButton).performClick();
		TermsActivity terms = GameHost.follow(signup);
		waitForPages(terms, 1);
		assertTrue(page(terms.currentWebView()).contains("Monster Kingdom: help/tos.html<"));
		terms.findViewById(R.id.homeButton).performClick();
		assertTrue(terms.isFinishing());
	}
}
