package game;

import java.io.File;

/** Boots game.GameMIDlet once, headless, inside MicroEmulator, on the test's own classes. */
final class Boot {
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			// Set before booting, so later calls never boot again, even if the boot throws.
			started = true;
			// Must be set before MicroEmulator loads any AWT class.
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
					new File("game.jad").getAbsolutePath(), "game.GameMIDlet" });
		}
	}

	/** Boots and answers the language choice and the sound question with the left soft key, up to the main menu. */
	static void toMenu() throws InterruptedException {
		start();
		// Up to 150 tries, 200 ms apart, for 30 seconds. It presses the left soft key only once a
		// screen exists.
		for (int i = 0; i < 150 && !inMenu(); i++) {
			if (GameMIDlet.screen != null && GameMIDlet.state != 3)
				press(-6);
			Thread.sleep(200);
		}
		if (!inMenu())
			throw new AssertionError("menu, state " + GameMIDlet.state);
	}

	static boolean inMenu() {
		return GameMIDlet.state == 3 && MainCanvas.running && MainCanvas.menuScreen != null;
	}

	/** From the main menu into a race, as the track choice starts one (GameScreen, screen 2). */
	static RaceGame startRace(int menuChoice, int track) throws InterruptedException {
		GameScreen.menuChoice = menuChoice;
		GameScreen.selectedCar = 0;
		GameScreen.selectedTrack = track;
		// Cleared so the wait can succeed only on the new race. Clearing running ends the menu's
		// gameLoop.
		MainCanvas.raceGame = null;
		GameMIDlet.state = 2;
		MainCanvas.running = false;
		if (!waitFor(() -> MainCanvas.raceGame != null && MainCanvas.raceGame.gameState == 1))
			throw new AssertionError("race, state " + GameMIDlet.state);
		return MainCanvas.raceGame;
	}

	static void press(int keyCode) {
		GameMIDlet.screen.keyPressed(keyCode);
		GameMIDlet.screen.keyReleased(keyCode);
	}

	/** Waits until the condition holds, up to ten seconds. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 200 waits of 50 ms. The final check counts a condition that came true during the
		// last wait.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
