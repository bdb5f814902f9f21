/*
 * Drives time-trial races (menu choice 1) on track 0 through the running game loop, starting each
 * test from the main menu. The race's own threads move the cars; the tests press keys, change car
 * fields and then wait or sleep. Teardown releases the accelerator, returns to the menu and
 * deletes the saved ghost, so no test inherits a replay.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The cars of a race, in time trials on the smallest track, run by the game's own loop. */
public class CarTest {
	/**
	 * Key code held down to accelerate.
	 */
	private static final int TRACK = 0, UP = 50;
	private RaceGame race;
	private Car player;

	@Before
	public void setUp() throws Exception {
		Boot.toMenu();
	}

	@After
	public void tearDown() throws Exception {
		GameMIDlet.screen.keyReleased(UP);
		RaceGame.exitToMenu();
		Boot.waitFor(Boot::inMenu);
		try {
			RecordStore.deleteRecordStore("ghost" + TRACK);
		} catch (Exception e) {
			// no ghost saved
		}
	}

	private void start() throws Exception {
		race = Boot.startRace(1, TRACK);
		player = race.cars[0];
	}

	@Test(timeout = 30000)
	public void playerGainsSpeedOnTheStraightAndChangesGear() throws Exception {
		start();
		assertEquals(0, player.getGear());
		GameMIDlet.screen.keyPressed(UP);
		// Gear 2 needs rpm of at least 1200.
		assertTrue(Boot.waitFor(() -> player.getGear() >= 2));
		assertTrue(player.rpm > Car.rpmTable[1]);
	}

	@Test(timeout = 30000)
	public void playerStopsAtAWallAndTheCrashCountsOnce() throws Exception {
		start();
		// A quarter turn points the car at the side wall.
		player.angle += 90 * 1024; // across the straight, facing its wall
		Thread.sleep(100);
		int cell = RaceGame.track.cellIndexAt(player.x, player.z);
		GameMIDlet.screen.keyPressed(UP);
		Thread.sleep(2000);
		// crashTimer blocks repeats, so pressing into the wall for two seconds counts one crash.
		assertEquals(1, player.crashes);
		// The wall stopped the car inside its starting cell.
		assertEquals(cell, RaceGame.track.cellIndexAt(player.x, player.z));
		assertTrue("stopped at the wall, speed " + player.rpm, player.rpm < 500);
	}

	@Test(timeout = 30000)
	public void bodyAndChaseCameraFaceTheSameWayAfterTwoFullTurns() throws Exception {
		start();
		Thread.sleep(200);
		// render reduces angle modulo a full turn, so adding two turns should leave the pose
		// unchanged within 8.
		int sin = player.transform.getElement(2), cos = player.transform.getElement(0);
		int cameraCos = RaceGame.race.transform.getElement(0);
		player.angle += 2 * 360 * 1024; // two laps of a closed track, turning the same way
		Thread.sleep(200);
		assertEquals(sin, player.transform.getElement(2), 8);
		assertEquals(cos, player.transform.getElement(0), 8);
		assertEquals(cameraCos, RaceGame.race.transform.getElement(0), 8);
	}

	@Test(timeout = 30000)
	public void trafficCarDrivesOnFromOneTileToTheNext() throws Exception {
		start();
		Car traffic = race.cars[1];
		int from = traffic.placement[0];
		// placement[0] changes once drive has advanced the path into another cell.
		assertTrue(Boot.waitFor(() -> traffic.placement[0] != from));
		int to = traffic.placement[0], columns = RaceGame.track.columns;
		// Column difference plus row difference of 1 means a neighbouring tile.
		assertEquals(1, Math.abs(to % columns - from % columns) + Math.abs(to / columns - from / columns));
		assertTrue(RaceGame.track.indexOfNode(to) >= 0);
	}

	@Test(timeout = 40000)
	public void ghostOfOneTimeTrialReplaysInTheNext() throws Exception {
		start();
		GameMIDlet.screen.keyPressed(UP);
		Thread.sleep(2500);
		race.setGameState(2); // finished, as after the third lap
		// readGhostLength answers Short.MAX_VALUE while no ghost is stored.
		assertTrue(Boot.waitFor(() -> GameMIDlet.readGhostLength(TRACK) < Short.MAX_VALUE));
		GameMIDlet.screen.keyReleased(UP);
		RaceGame.exitToMenu();
		assertTrue(Boot.waitFor(Boot::inMenu));
		short[] samples = GameMIDlet.loadGhost(TRACK);
		// Nine values make three samples, at least two segments to replay.
		assertTrue(samples.length >= 9);
		start();
		Car ghost = race.ghostCar;
		assertEquals(samples[0] * 10, ghost.x, 600);
		// The ghost stops in mode 2 once its samples run out, at the last sample's x and z.
		assertTrue(Boot.waitFor(() -> ghost.mode == 2));
		assertEquals(samples[samples.length - 3] * 10, ghost.x, 600);
		assertEquals(samples[samples.length - 2] * 10, ghost.z, 600);
	}

	@Test(timeout = 30000)
	public void lapCountRisesAfterAFullLoop() throws Exception {
		start();
		TrackMap track = RaceGame.track;
		// Visits the nodes in order and ends on node 0; progress should then equal the node count.
		for (int i = 1; i <= track.getNodeCount(); i++) {
			int cell = track.nodeIndices[i % track.getNodeCount()];
			player.setPosition(cell % track.columns * 24700, cell / track.columns * 24700);
			Thread.sleep(120);
		}
		assertEquals(track.getNodeCount(), race.progress);
	}
}
