/*
 * Boots the game once, then waits for GameMIDlet state 6 and, in that state, GameScreen screen 16.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void bootsToIntroThenLanguageChoice() throws Exception {
		Boot.start();
		assertTrue("intro", Boot.waitFor(() -> GameMIDlet.state == 6));
		assertTrue("language choice", Boot.waitFor(() -> GameMIDlet.state == 6 && GameScreen.currentScreen == 16));
	}
}
