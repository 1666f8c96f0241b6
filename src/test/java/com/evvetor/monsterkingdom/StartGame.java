package com.evvetor.monsterkingdom;

import com.evvetor.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command (see README): starts the game from its launcher against the stand-in server and
 * prints each screen it reaches; -Dplayer=existing starts as a player who has a trainer and a monster.
 */
@RunWith(GameHostRunner.class)
public class StartGame {
	@Test
	public void start() {
		// Set before the game starts so every screen it reaches is printed.
		System.setProperty("monsterkingdom.print", "true");
		GameHost.setUp();
		// Without it, the player is a new install and the game lands on signup.
		if ("existing".equals(System.getProperty("player"))) GameServer.addPlayer(GameHost.loginId(), "Ash");
		GameHost.start();
	}
}
