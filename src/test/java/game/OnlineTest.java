package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scoreserver.ScoreServer;

/** The online ranking as the running game does it, against the score server stand-in on a loopback port. */
public class OnlineTest {
	/**
	 * The leading three digits are the code the ranking tables show (101, 102).
	 */
	private static final String ZEDID = "101" + "00112233445566778899aabbccddeeff";
	private static final String OTHER = "102" + "ffeeddccbbaa99887766554433221100";
	private static final int FIRE = 53, RIGHT = 54, YES = -6, NO = -7; // key codes: keypad 5 and 6, soft keys
	private final List<String> answers = new Vector<String>(); // "yes", "no" or a name to type, one per dialog
	private final List<String> shown = new Vector<String>(); // the texts of the dialogs answered
	private Thread player;

	@Before
	public void setUp() throws Exception {
		Boot.toMenu();
		// Port 0 lets the server take any free port; the port it returns goes into the URL.
		RequestTask.pageUrl = "127.0.0.1:" + ScoreServer.start(0); // as GameMIDlet sets it from pg_url
		RequestTask.serverUrl = RequestTask.buildUrl(0);
		RequestTask.zedId = ZEDID;
		GameMIDlet.playerName.setLength(0);
		MainCanvas.menuScreen.pushScreen(4); // main menu > online ranking: the two views
		player = new Thread(this::answerDialogs);
		// A daemon thread, so it never keeps the JVM alive; tearDown interrupts it.
		player.setDaemon(true);
		player.start();
	}

	@After
	public void tearDown() {
		if (player != null)
			player.interrupt();
		ScoreServer.stop();
	}

	@Test(timeout = 20000)
	public void registersTheTypedName() throws Exception {
		answers.add("yes"); // a name is needed, go on?
		answers.add("MAT");
		Boot.press(FIRE);
		assertTrue(Boot.waitFor(() -> GameScreen.currentScreen == 15));
		assertEquals("MAT", GameMIDlet.playerName.toString());
		RequestTask check = request(3, new byte[0]); // the check made before a name now gets the zedid's name
		assertEquals(4, check.status);
		assertEquals("MAT", RequestTask.readString(check.responseStream));
		// Reading the answer must close the connection, so asking for the response code again has
		// to fail.
		try {
			check.connection.getResponseCode();
			fail("the request's connection is still open");
		} catch (IOException closed) {
			// closed once its answer was read
		}
	}

	@Test(timeout = 20000)
	public void takenNameIsRefusedAndTheOfferedOneRegistered() throws Exception {
		register(OTHER, "MAT");
		answers.add("yes");
		answers.add("MAT");
		answers.add("yes"); // take the name offered
		Boot.press(FIRE);
		assertTrue(Boot.waitFor(() -> GameScreen.currentScreen == 15));
		// The third dialog offers the free name: onlineTexts[11] followed by MAT1.
		assertEquals(GameMIDlet.onlineTexts[11] + " MAT1", shown.get(2));
		assertEquals("MAT1", GameMIDlet.playerName.toString());
	}

	@Test(timeout = 20000)
	public void championshipScoreShowsInBothRankingViews() throws Exception {
		register(OTHER, "PAT");
		RequestTask.zedId = OTHER;
		assertEquals(0, request(0, new byte[] { 1, 1, 2, 0, 0, 0, 20, 10 }).status); // PAT's 20 points
		register(ZEDID, "MAT");
		GameMIDlet.playerName.append("MAT");
		// Four tables, each row written as rank, name, code and score.
		sendScore(12, 95000, 2, "[1 PAT 102 20;2 MAT 101 12;][][][1 MAT 101 95000;]");
		assertEquals("[2 MAT 101 12;][][][1 MAT 101 95000;]", ownRows());
	}

	@Test(timeout = 30000)
	public void aRestartedServerKeepsTheNameAndScoresOfItsFile() throws Exception {
		File file = File.createTempFile("scores", ".txt");
		file.deleteOnExit();
		int port = ScoreServer.start(0, file);
		RequestTask.pageUrl = "127.0.0.1:" + port;
		RequestTask.serverUrl = RequestTask.buildUrl(0);
		register(ZEDID, "MAT");
		GameMIDlet.playerName.append("MAT");
		sendScore(12, 95000, 2, "[1 MAT 101 12;][][][1 MAT 101 95000;]");
		ScoreServer.stop(); // the window closed, ./run.sh started again
		// Restarted on the same port, so the URLs set above still reach it.
		ScoreServer.start(port, file);
		// The 30 points replace the earlier 12; length 0 puts the time in the second table, and
		// the fourth keeps its 95000 from the file.
		sendScore(30, 50000, 0, "[1 MAT 101 30;][1 MAT 101 50000;][][1 MAT 101 95000;]");
		assertEquals("[1 MAT 101 30;][1 MAT 101 50000;][][1 MAT 101 95000;]", ownRows());
	}

	// The championship's end (screen 17) sends the pending score (points, total time, and the championship's length:
	// 0 for 4 races, 2 for 8) and shows the first view's tables.
	private void sendScore(int points, int time, int lap, String expected) throws InterruptedException {
		GameMIDlet.pendingPoints = (byte) points;
		GameMIDlet.pendingTime = time;
		GameMIDlet.pendingLength = (byte) lap;
		GameScreen.currentScreen = 17;
		assertTrue(Boot.waitFor(() -> GameScreen.currentScreen == 15));
		// -1 marks the pending score as sent.
		assertEquals(-1, GameMIDlet.pendingPoints); // sent, no longer pending
		assertEquals(expected, tables());
	}

	// Back to the two views, then the second (request type 2): the player's own rows.
	private String ownRows() throws InterruptedException {
		Boot.press(NO);
		assertTrue(Boot.waitFor(() -> GameScreen.currentScreen == 4));
		// Cleared, so the wait below sees the rows of the new request and not the old ones.
		MainCanvas.menuScreen.entries = null;
		Boot.press(RIGHT);
		Boot.press(FIRE);
		assertTrue(Boot.waitFor(() -> GameScreen.currentScreen == 15 && MainCanvas.menuScreen.entries != null));
		return tables();
	}

	@Test(timeout = 20000)
	public void unreachableServerShowsTheConnectionErrorAndReturnsToTheMenu() throws Exception {
		GameMIDlet.playerName.append("MAT");
		ScoreServer.stop(); // nothing listens on the port now
		answers.add("no"); // try again?
		Boot.press(FIRE);
		assertTrue(Boot.waitFor(() -> GameScreen.currentScreen == 0));
		// The code of the failed request, -5 here, comes first in the dialog text.
		assertEquals("-5: " + GameMIDlet.onlineTexts[7] + ". " + GameMIDlet.onlineTexts[14], shown.get(0));
	}

	private static String tables() {
		StringBuffer s = new StringBuffer();
		for (GameScreen.Entry[] table : MainCanvas.menuScreen.entries) {
			s.append('[');
			for (GameScreen.Entry e : table)
				s.append(e.rank).append(' ').append(e.name).append(' ').append(e.code).append(' ').append(e.score).append(';');
			s.append(']');
		}
		return s.toString();
	}

	private static RequestTask request(int type, byte[] body) {
		RequestTask task = new RequestTask(type, new ByteArrayOutputStream());
		task.requestBody.write(body, 0, body.length);
		task.run();
		return task;
	}

	private static void register(String zedId, String name) {
		RequestTask.zedId = zedId;
		assertEquals(0, request(2, name.getBytes()).status);
		RequestTask.zedId = ZEDID;
	}

	// The player: answers each dialog that waits for a key with the next answer (none left: no, or OK), typing a
	// name on the keypad (one press per letter, each the first letter of its key).
	private void answerDialogs() {
		DialogBox answered = null;
		try {
			while (true) {
				Thread.sleep(20);
				DialogBox d = GameMIDlet.screen.activeDialog;
				if (d == null || d == answered || d.sprites == null) // none, done, or a wait for the network
					continue;
				// Leaves the dialog time to take keys.
				Thread.sleep(100);
				answered = d;
				shown.add(d.text);
				// With no answers left, a dialog with flags 0 gets yes (its OK) and any other gets
				// no.
				String answer = !answers.isEmpty() ? answers.remove(0) : d.flags == 0 ? "yes" : "no";
				if (!answer.equals("yes") && !answer.equals("no")) {
					// One press per letter, on the key whose first letter it is: "MAT" is 6, 2, 8.
					for (char c : answer.toCharArray())
						Boot.press('2' + "ADGJMPTW".indexOf(c));
					answer = "yes";
				}
				Boot.press(answer.equals("yes") ? YES : NO);
			}
		} catch (InterruptedException e) {
			// test over
		}
	}
}
