/*
 * Checks the game's helper rules by direct calls: standings order, ghost replacement, key press
 * counting, multi-tap text entry, time formatting, fixed-point trigonometry, angleOf and segment
 * intersection. Only the ghost test boots the game first, since it uses the record store. Tests
 * that change shared statics restore them in finally blocks.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the championship, the time trial and the name entry rest on (issue 6). */
public class RulesTest {

	@Test
	public void standingsSortByPointsMostFirstAndPlayerSlotFindsThePlayer() {
		byte[] saved = GameMIDlet.standings.clone();
		byte savedId = GameMIDlet.playerDriver;
		try {
			// Pairs of driver id and points.
			GameMIDlet.standings = new byte[] { 0, 12, 1, 30, 2, 0, 3, 45, 4, 7, 5, 30, 6, 18, 7, 2 };
			GameMIDlet.sortStandings();
			byte[] points = new byte[8];
			boolean[] seen = new boolean[8];
			for (int i = 0; i < 8; i++) {
				points[i] = GameMIDlet.standings[i * 2 + 1];
				seen[GameMIDlet.standings[i * 2]] = true;
			}
			// Drivers 1 and 5 tie on 30, so only the points order and each id's presence are
			// checked.
			assertArrayEquals(new byte[] { 45, 30, 30, 18, 12, 7, 2, 0 }, points);
			assertEquals("driver 3 leads", 3, GameMIDlet.standings[0]);
			assertEquals("driver 2 last", 2, GameMIDlet.standings[14]);
			for (boolean b : seen)
				assertTrue("every driver keeps his pair", b);
			GameMIDlet.playerDriver = 6;
			// getPlayerPoints finds driver 6's pair wherever sorting moved it: 18.
			assertEquals(18, GameMIDlet.getPlayerPoints());
		} finally {
			GameMIDlet.standings = saved;
			GameMIDlet.playerDriver = savedId;
		}
	}

	@Test
	public void ghostIsReplacedOnlyByAShorterOne() throws Exception {
		Boot.start();
		// A ghost slot of its own, deleted in finally.
		int n = 97;
		try {
			assertEquals("no ghost yet", Short.MAX_VALUE, GameMIDlet.readGhostLength(n));
			GameMIDlet.saveGhost(n, new short[] { 1, 2, 3, 4 });
			// More samples means a slower lap, so this five-value ghost is dropped.
			GameMIDlet.saveGhost(n, new short[] { 9, 9, 9, 9, 9 });
			assertArrayEquals("a slower ghost is dropped", new short[] { 1, 2, 3, 4 }, GameMIDlet.loadGhost(n));
			// Two values is shorter than four, so it replaces the stored ghost.
			GameMIDlet.saveGhost(n, new short[] { 7, -8 });
			assertEquals(2, GameMIDlet.readGhostLength(n));
			assertArrayEquals("a faster ghost is kept", new short[] { 7, -8 }, GameMIDlet.loadGhost(n));
		} finally {
			try {
				RecordStore.deleteRecordStore("ghost" + n);
			} catch (Exception e) {
				// none saved
			}
		}
	}

	/**
	 * A press followed by a release, both through onKeyEvent.
	 */
	private static void key(int keyCode) {
		GameMIDlet.onKeyEvent(keyCode, 0, true);
		GameMIDlet.onKeyEvent(keyCode, 0, false);
	}

	@Test
	public void everyPressOfAFrameCountsOnce() {
		// Two presses in one frame count twice; the next updateKeyPresses clears the count.
		GameMIDlet.onKeyEvent(Canvas.KEY_NUM6, Canvas.RIGHT, true);
		GameMIDlet.onKeyEvent(Canvas.KEY_NUM6, Canvas.RIGHT, true);
		GameMIDlet.onKeyEvent(Canvas.KEY_NUM6, Canvas.RIGHT, false);
		GameMIDlet.updateKeyPresses();
		assertEquals(2, GameMIDlet.keyPressCount[2]);
		GameMIDlet.updateKeyPresses();
		assertEquals(0, GameMIDlet.keyPressCount[2]);
	}

	@Test
	public void multiTapCyclesRepeatsWithin500msUpToTheLimitAndClears() throws Exception {
		int savedMax = GameMIDlet.maxTextLength;
		GameMIDlet.inputText.setLength(0);
		GameMIDlet.textInputMode = true;
		GameMIDlet.maxTextLength = 3;
		try {
			// Taps of 2 give A, B, C in turn; the fourth gives the digit and the fifth wraps back
			// to A.
			key(Canvas.KEY_NUM2);
			key(Canvas.KEY_NUM2);
			key(Canvas.KEY_NUM2);
			assertEquals("C", GameMIDlet.inputText.toString());
			key(Canvas.KEY_NUM2);
			key(Canvas.KEY_NUM2);
			assertEquals("the letters wrap after the digit", "A", GameMIDlet.inputText.toString());
			key(Canvas.KEY_NUM3);
			assertEquals("another key starts a letter", "AD", GameMIDlet.inputText.toString());
			// Over 500 ms apart, the same key starts a new letter.
			Thread.sleep(600);
			key(Canvas.KEY_NUM3);
			assertEquals("the same key after 500 ms starts a letter", "ADD", GameMIDlet.inputText.toString());
			key(Canvas.KEY_NUM3);
			assertEquals("cycling works at the limit", "ADE", GameMIDlet.inputText.toString());
			// At the limit of three, a new letter is refused, but cycling the last one still
			// works.
			key(Canvas.KEY_NUM4);
			key(Canvas.KEY_NUM4);
			assertEquals("no letter past the limit", "ADE", GameMIDlet.inputText.toString());
			// -8 is the clear key.
			key(-8);
			assertEquals("the clear key deletes the last letter", "AD", GameMIDlet.inputText.toString());
			key(Canvas.KEY_NUM3);
			assertEquals("a key after the clear key starts a letter", "ADD", GameMIDlet.inputText.toString());
		} finally {
			GameMIDlet.textInputMode = false;
			GameMIDlet.maxTextLength = savedMax;
			GameMIDlet.inputText.setLength(0);
		}
	}

	@Test
	public void formatTimeShowsTheFieldsTheFlagsAsk() {
		// t is 187045 ms.
		long t = 3 * 60000 + 7 * 1000 + 45; // 03:07.045
		// Flag bits: 4 shows minutes, 2 seconds and 1 hundredths, so 7 shows all three, and 45 ms
		// shows as 04.
		assertEquals("03:07:04", RaceGame.formatTime(t, 7));
		assertEquals("07:04", RaceGame.formatTime(t, 3));
		assertEquals("03:07", RaceGame.formatTime(t, 6));
		assertEquals("04", RaceGame.formatTime(t, 1));
	}

	@Test
	public void sinCosInternalUnitsScaledBy1024() {
		// One degree is 1024 internal units; results are scaled by 1024.
		int deg = 1024;
		assertEquals(0, RaceGame.sin(0));
		assertEquals(1024, RaceGame.sin(90 * deg));
		assertEquals(-1024, RaceGame.sin(-90 * deg));
		assertEquals(-1024, RaceGame.cos(180 * deg));
		assertEquals(512, RaceGame.sin(30 * deg), 2);
		assertEquals(-512, RaceGame.sin(210 * deg), 2);
		assertEquals(512, RaceGame.cos(-60 * deg), 2);
		// 405 degrees wraps to 45, whose cosine of about 0.7071 times 1024 is 724.
		assertEquals(724, RaceGame.cos(45 * deg + 360 * deg), 2);
	}

	@Test
	public void angleOfTurnsOnce6432AndAgreesWithSinCos() {
		// angleOf counts a turn as 6432: 0 along +z and 1608, a quarter, along +x. floorMod
		// handles a negative result.
		assertEquals(0, RaceGame.angleOf(0, 100));
		assertEquals(1608, RaceGame.angleOf(100, 0));
		assertEquals(3216, RaceGame.angleOf(0, -100));
		assertEquals(4824, RaceGame.floorMod(RaceGame.angleOf(-100, 0), 6432));
		long[][] points = { { 30, 40 }, { 40, -30 }, { -30, -40 }, { -40, 30 }, { 100, 1 } };
		for (long[] p : points) {
			// Round trip: (30, 40) has r 50, so sin should be about 614 and cos about 819, within
			// 8.
			int a = RaceGame.toInternal(RaceGame.angleOf(p[0], p[1]));
			double r = Math.hypot(p[0], p[1]);
			String at = p[0] + "," + p[1];
			assertEquals(at, 1024 * p[0] / r, RaceGame.sin(a), 8);
			assertEquals(at, 1024 * p[1] / r, RaceGame.cos(a), 8);
		}
	}

	@Test
	public void segmentIntersectFindsTheHitAndRejectsParallelAndMissing() {
		// The diagonals cross at (50, 50).
		assertTrue(RaceGame.segmentIntersect(0, 0, 100, 100, 0, 100, 100, 0));
		assertEquals(50, RaceGame.hitX);
		assertEquals(50, RaceGame.hitY);
		assertTrue(RaceGame.segmentIntersect(-40, 10, 60, 10, 20, -100, 20, 900));
		// The hit is found in 12-bit fixed point, so x may be off by one.
		assertEquals("12-bit fixed point", 20, RaceGame.hitX, 1);
		assertEquals(10, RaceGame.hitY);
		assertFalse("parallel", RaceGame.segmentIntersect(0, 0, 10, 0, 0, 5, 10, 5));
		// Segments that would meet only if extended are rejected.
		assertFalse("ends before the other", RaceGame.segmentIntersect(0, 0, 10, 0, 20, -5, 20, 5));
		assertFalse("the other ends before", RaceGame.segmentIntersect(0, 0, 10, 0, 5, 1, 5, 10));
	}
}
