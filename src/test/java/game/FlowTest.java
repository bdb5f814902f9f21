package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Championship, pause menu, language and cheat, followed through the running game's menus. */
public class FlowTest {
	/**
	 * Key codes as the game receives them: keypad 8, 6 and 5 (their character codes) and the left
	 * soft key.
	 */
	private static final int DOWN = 56, RIGHT = 54, FIRE = 53, PAUSE = -6;
	private byte[] records, player; // the statics these flows change, restored after each
	private int[] choices;
	private String[][] texts;

	@Before
	public void setUp() throws Exception {
		Boot.toMenu();
		deleteGameData();
		// A copy, because tearDown writes it back into whatever array GameMIDlet.standings holds
		// by then.
		records = GameMIDlet.standings.clone();
		player = new byte[] { GameMIDlet.playerDriver, GameMIDlet.racesRun, GameMIDlet.championshipLength, GameMIDlet.championshipCar, GameMIDlet.language };
		choices = new int[] { GameMIDlet.totalTime, GameScreen.menuChoice, GameScreen.selectedCar, GameScreen.selectedTrack };
		texts = new String[][] { GameMIDlet.menuLabels, GameMIDlet.onlineTexts };
	}

	@After
	public void tearDown() throws Exception {
		if (records == null)
			return; // not booted
		GameScreen.cheatActivated = false;
		System.arraycopy(records, 0, GameMIDlet.standings, 0, records.length);
		GameMIDlet.playerDriver = player[0];
		GameMIDlet.racesRun = player[1];
		GameMIDlet.championshipLength = player[2];
		GameMIDlet.championshipCar = player[3];
		GameMIDlet.language = player[4];
		GameMIDlet.totalTime = choices[0];
		GameScreen.menuChoice = choices[1];
		GameScreen.selectedCar = choices[2];
		GameScreen.selectedTrack = choices[3];
		GameMIDlet.menuLabels = texts[0];
		GameMIDlet.onlineTexts = texts[1];
		// Saved after the language is restored, so the stored language is the one the next test
		// boots with.
		GameMIDlet.saveHiScores();
		RaceGame.exitToMenu(); // a new main menu, in the restored language
		Boot.waitFor(Boot::inMenu);
		// Deleted once the menu is back, so no test inherits this flow's championship.
		deleteGameData();
	}

	@Test(timeout = 40000)
	public void wonChampionshipRaceScoresTheStandingsAndSavesThem() throws Exception {
		championship(3);
		Boot.startRace(2, 0);
		// With the cheat on, the pause menu has seven items instead of five, two of them ending
		// the race.
		GameScreen.cheatActivated = true;
		// Items are picked by their exact text, trailing space included.
		pick(pause(7), "WIN RACE ");
		assertTrue(Boot.waitFor(() -> Boot.inMenu() && GameScreen.currentScreen == 10));
		assertEquals(0, GameScreen.playerRow); // first place
		choose(FIRE, 0, () -> GameScreen.currentScreen == 11); // continue
		assertEquals(3, GameMIDlet.standings[0]); // the player leads, with the winner's points
		assertEquals(GameScreen.racePoints[0], GameMIDlet.getPlayerPoints());
		int total = 0;
		// All eight drivers score in a race: 10 for the winner, then 8 down to 2, 45 in all.
		for (int i = 0; i < 8; i++)
			total += GameMIDlet.standings[i * 2 + 1];
		assertEquals(10 + 8 + 7 + 6 + 5 + 4 + 3 + 2, total);
		byte[] standings = GameMIDlet.standings.clone();
		// The in-memory standings and race count are cleared, so only loadGameData can restore
		// them.
		GameMIDlet.standings = new byte[16];
		GameMIDlet.racesRun = 0;
		assertTrue(GameMIDlet.loadGameData());
		assertArrayEquals(standings, GameMIDlet.standings);
		assertEquals(1, GameMIDlet.racesRun);
		assertEquals(3, GameMIDlet.playerDriver);
	}

	@Test(timeout = 40000)
	public void savedChampionshipContinuesWithItsNextRace() throws Exception {
		championship(5);
		// The save holds one race run; memory is set back to none, so the next race must come from
		// the record.
		GameMIDlet.racesRun = 1; // one race run
		GameMIDlet.saveGameData();
		GameMIDlet.racesRun = 0;
		// Cleared so the wait below proves a new race was made.
		MainCanvas.raceGame = null;
		// With a championship saved, the continue item comes first in the main menu.
		assertEquals(GameMIDlet.menuLabels[2], MainCanvas.menuScreen.menuItems.elementAt(0));
		choose(FIRE, 0, () -> GameScreen.currentScreen == 12);
		choose(FIRE, 0, () -> GameScreen.currentScreen == 11); // continue: the standings
		choose(FIRE, 0, () -> GameMIDlet.state == 2 && MainCanvas.running && MainCanvas.raceGame != null);
		assertEquals(2, GameScreen.menuChoice);
		// Track 1 follows from the one race read back from the save.
		assertEquals(1, GameScreen.selectedTrack); // the second race's track
	}

	@Test(timeout = 40000)
	public void pauseMenuQuitReturnsToTheMainMenu() throws Exception {
		Boot.startRace(1, 0);
		// Without the cheat the pause menu has five items.
		pick(pause(5), GameMIDlet.menuLabels[69]);
		assertTrue(Boot.waitFor(Boot::inMenu));
		assertEquals(0, GameScreen.currentScreen);
	}

	@Test(timeout = 40000)
	public void chosenLanguageIsKeptAndSkipsTheLanguageChoiceAtStart() throws Exception {
		// Always a different language from the current one, within the five.
		int lang = (player[4] + 1) % 5;
		// The options item is found by its text, because the continue item can shift its place.
		choose(RIGHT, MainCanvas.menuScreen.menuItems.indexOf(GameMIDlet.menuLabels[4]), () -> GameScreen.currentScreen == 3);
		choose(RIGHT, 2, () -> GameScreen.currentScreen == 16); // options > language
		choose(RIGHT, lang, () -> GameScreen.currentScreen == 0 && GameMIDlet.language == lang);
		// Reset so the assertion shows that loadHiScores read the language back.
		GameMIDlet.language = -1;
		assertTrue(GameMIDlet.loadHiScores());
		assertEquals(lang, GameMIDlet.language);
		GameScreen menu = MainCanvas.menuScreen;
		// State 6 with running off starts again from the logo; introPhase 2 is the sound question.
		GameMIDlet.state = 6; // the start again, from the logo
		MainCanvas.running = false;
		assertTrue(Boot.waitFor(() -> GameMIDlet.state == 6 && GameMIDlet.screen.introPhase == 2)); // the sound question
		assertSame(menu, MainCanvas.menuScreen); // no language screen was made
		// Same order as the language index, as in TextDataTest.LANGS.
		String code = new String[] { "ES", "EN", "FR", "DE", "IT" }[lang];
		assertArrayEquals(GameMIDlet.readLines("lang" + code + ".data"), GameMIDlet.menuLabels);
		Boot.press(PAUSE);
		assertTrue(Boot.waitFor(Boot::inMenu));
	}

	@Test(timeout = 40000)
	public void cheatSequenceAddsTheRaceEndingItemsToThePauseMenu() throws Exception {
		assertTrue(Boot.waitFor(() -> RaceGame.transitionPhase == 0));
		// cheatSequence holds slots from 0 to 7; the array maps each slot to its key code.
		for (int slot : GameScreen.cheatSequence)
			tap(new int[] { 50, DOWN, RIGHT, 52, FIRE, -6, -7, 57 }[slot]); // the key of each slot
		assertTrue(Boot.waitFor(() -> GameScreen.cheatActivated));
		championship(5);
		Boot.startRace(2, 0);
		GameScreen hud = pause(7);
		assertTrue(hud.menuItems.contains("WIN RACE ") && hud.menuItems.contains("LOST RACE"));
		pick(hud, "LOST RACE");
		assertTrue(Boot.waitFor(() -> Boot.inMenu() && GameScreen.currentScreen == 10));
		// LOST RACE puts the player (driver 5) in the last row.
		assertEquals(7, GameScreen.playerRow); // last place
		assertEquals(5, GameScreen.rowDrivers[7]);
	}

	@Test(timeout = 40000)
	public void wonLastRaceLeadsToTheWinnersSceneWithItsCameraOnTheFirstStretch() throws Exception {
		championship(3);
		// championshipLength 0 means four races, so race index 3 is the last.
		GameMIDlet.racesRun = 3; // the last of four
		Boot.startRace(2, 3);
		GameScreen.cheatActivated = true;
		pick(pause(7), "WIN RACE ");
		assertTrue(Boot.waitFor(() -> Boot.inMenu() && GameScreen.currentScreen == 10));
		choose(FIRE, 0, () -> GameScreen.currentScreen == 11);
		// A non-zero cameraX shows that the winners scene has placed its camera.
		choose(FIRE, 0, () -> GameMIDlet.state == 4 && MainCanvas.running && GameMIDlet.screen.cameraX != 0);
		assertTrue(GameMIDlet.screen.cameraY < 4100); // the first stretch runs from -2400 up to 4100
	}

	/** As the driver choice (screen 13) starts a 4-race championship, with the drivers in order. */
	private static void championship(int driver) {
		GameMIDlet.playerDriver = (byte) driver;
		GameMIDlet.racesRun = 0;
		GameMIDlet.championshipLength = 0;
		GameMIDlet.championshipCar = 0;
		GameMIDlet.totalTime = 0;
		// Each driver gets his own slot, with no points.
		for (byte i = 0; i < 8; i++) {
			GameMIDlet.standings[i * 2] = i;
			GameMIDlet.standings[i * 2 + 1] = 0;
		}
		GameMIDlet.saveGameData();
	}

	/** Pauses the race with the left soft key; returns the pause menu once it shows its items. */
	private static GameScreen pause(int items) throws InterruptedException {
		GameScreen hud = MainCanvas.raceGame.hud;
		Boot.press(PAUSE);
		assertTrue(Boot.waitFor(() -> GameScreen.currentScreen == 5 && hud.menuItems.size() == items));
		return hud;
	}

	private static void pick(GameScreen menu, String item) throws InterruptedException {
		// Done once the game is no longer paused, or has left the race state.
		choose(DOWN, menu.menuItems.indexOf(item), () -> !MainCanvas.paused || GameMIDlet.state != 2);
	}

	/** Once no transition hides the menu, moves to an item with a key and selects it. */
	private static void choose(int key, int times, BooleanSupplier until) throws InterruptedException {
		Thread.sleep(100);
		// The pause menu (screen 5) is accepted even while a transition runs.
		assertTrue(Boot.waitFor(() -> RaceGame.transitionPhase == 0 || GameScreen.currentScreen == 5));
		for (int i = 0; i < times; i++)
			tap(key);
		tap(FIRE);
		assertTrue(Boot.waitFor(until));
	}

	/** Presses a key and leaves the game a few frames to take it, one press a frame as a player presses. */
	private static void tap(int key) throws InterruptedException {
		Boot.press(key);
		// 200 ms lets the game take each press in its own frame.
		Thread.sleep(200);
	}

	private static void deleteGameData() {
		try {
			RecordStore.deleteRecordStore("gameData");
		} catch (Exception e) {
			// none saved
		}
	}
}
