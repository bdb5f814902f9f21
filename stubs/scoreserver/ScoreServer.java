// Stand-in for the game's score server, not the real service: a small HTTP server that speaks the byte protocol of
// game.RequestTask on POST /pg/mi and keeps registered names and submitted scores in memory and, when started with a
// file, in that file too: read at start, written again on each change, so a restart keeps them. GET /pg/gw, where
// RaceGame.requestPurchase sends the player, takes no payment and only says so.
//
// Request: 05 05 05, int n (bytes after it), byte type, byte 0, the 35-byte zedid, then per type:
//   3: nothing (check before the player has a name)   -> status 4 + the zedid's registered name, or status 0
//   1: the typed name                                  -> status 0 (registered), 2 (not 3-8 of A-Z 0-9),
//                                                         3 + a free name to suggest (another zedid holds it)
//   5: byte 36, byte 1, byte message id, score fields  -> status 0, byte next message id, the four tables
//      byte 36, byte 2, byte view (1 or 2), byte 10    -> status 0, the four tables of that view
// Score fields (GameScreen.writeSaveData): byte flag, byte field (1 points, 2-4 total time of the 4, 6 and 8 race
// championship), byte 2, int value; a byte 10 ends them. Field f fills table f-1: points (the most first, -1 = none)
// and times (the least first, 0 = none). A table (GameScreen.readSaveData): byte n; if n > 0, int k (the rank of the
// last row) and n rows of byte length + name, 3 bytes (the zedid's application id), int score, each player with
// their best score. View 1 lists the ten best players, plus the asking player's own row below them when ranked lower;
// view 2 only the asking player's row. Status 5: a request that can't be read, or a score from a zedid with no name.
// Answer: 05 05 05, int n, then the n bytes above.
// The file, one line each, in order: "name <zedid> <name>" and "score <zedid> <table> <value>".
package scoreserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {
	private static final String ISO = "ISO-8859-1";
	private static final int TOP = 10;

	private static final class Score {
		final String zedId;
		final int table, value, seq;

		Score(String zedId, int table, int value, int seq) {
			this.zedId = zedId;
			this.table = table;
			this.value = value;
			this.seq = seq;
		}
	}

	private static HttpServer server;
	private static File file; // where names and scores are kept across restarts, or null
	private static final Map<String, String> names = new HashMap<String, String>(); // zedid -> name
	private static final List<Score> scores = new ArrayList<Score>();

	private ScoreServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? new File(args[1]) : null);
		System.out.println("Score server stand-in on http://127.0.0.1:" + port + "/pg/mi (Ctrl+C stops it)");
	}

	/** Starts the server on the loopback port (0: any free port) and returns the port. */
	public static synchronized int start(int port) throws IOException {
		return start(port, null);
	}

	/** Starts the server with the names and scores of the file (null: none kept) and returns the port. */
	public static synchronized int start(int port, File store) throws IOException {
		stop();
		file = store;
		if (file != null && file.exists())
			load();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/pg/mi", exchange -> {
			byte[] answer;
			synchronized (ScoreServer.class) {
				answer = answer(readAll(exchange.getRequestBody()));
			}
			reply(exchange, "application/octet-stream", answer);
		});
		server.createContext("/pg/gw", exchange -> {
			readAll(exchange.getRequestBody());
			reply(exchange, "text/plain", "Score server stand-in: no purchase is made here.\n".getBytes(ISO));
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** Stops the server and forgets every name and score (its file keeps them). */
	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		file = null;
		names.clear();
		scores.clear();
	}

	private static void load() throws IOException {
		for (String line : Files.readAllLines(file.toPath(), Charset.forName(ISO))) {
			String[] f = line.split(" ");
			if (f[0].equals("name"))
				names.put(f[1], f[2]);
			else if (f[0].equals("score"))
				scores.add(new Score(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), scores.size()));
		}
	}

	private static void save() throws IOException {
		if (file == null)
			return;
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, String> e : names.entrySet())
			lines.add("name " + e.getKey() + " " + e.getValue());
		for (Score s : scores)
			lines.add("score " + s.zedId + " " + s.table + " " + s.value);
		Files.write(file.toPath(), lines, Charset.forName(ISO));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		for (int n; (n = in.read(buf)) != -1;)
			bytes.write(buf, 0, n);
		in.close();
		return bytes.toByteArray();
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The framed answer (05 05 05, length, status, data) to one framed request. */
	static byte[] answer(byte[] request) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		try {
			handle(new DataInputStream(new ByteArrayInputStream(request)), request.length, out);
		} catch (IOException | IllegalArgumentException e) { // short or malformed request
			data.reset();
			out.writeByte(5);
		}
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		DataOutputStream frame = new DataOutputStream(framed);
		frame.write(new byte[] { 5, 5, 5 });
		frame.writeInt(data.size());
		data.writeTo(frame);
		return framed.toByteArray();
	}

	private static void handle(DataInputStream in, int size, DataOutputStream out) throws IOException {
		if (in.readByte() != 5 || in.readByte() != 5 || in.readByte() != 5 || in.readInt() != size - 7)
			throw new IllegalArgumentException("bad header");
		int type = in.readByte();
		in.readByte();
		byte[] id = new byte[35];
		in.readFully(id);
		String zedId = new String(id, ISO);
		switch (type) {
		case 3:
			check(zedId, out);
			break;
		case 1:
			register(zedId, new String(rest(in), ISO), out);
			break;
		case 5:
			in.readByte(); // 36
			int kind = in.readByte();
			if (kind == 1)
				submit(zedId, in.readByte(), in, out);
			else if (kind == 2)
				fetch(zedId, in, out);
			else
				throw new IllegalArgumentException("kind " + kind);
			break;
		default:
			throw new IllegalArgumentException("type " + type);
		}
	}

	private static byte[] rest(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.available()];
		in.readFully(bytes);
		return bytes;
	}

	private static void check(String zedId, DataOutputStream out) throws IOException {
		String name = names.get(zedId);
		if (name == null) {
			out.writeByte(0);
		} else {
			out.writeByte(4);
			writeString(out, name);
		}
	}

	private static void register(String zedId, String name, DataOutputStream out) throws IOException {
		name = name.toUpperCase();
		if (!name.matches("[A-Z0-9]{3,8}")) {
			out.writeByte(2);
			return;
		}
		if (holder(name) != null && !holder(name).equals(zedId)) {
			String free = name;
			for (int i = 1; holder(free) != null; i++) {
				String digits = String.valueOf(i);
				free = name.substring(0, Math.min(name.length(), 8 - digits.length())) + digits;
			}
			out.writeByte(3);
			writeString(out, free);
			return;
		}
		names.put(zedId, name);
		save();
		out.writeByte(0);
	}

	private static String holder(String name) {
		for (Map.Entry<String, String> e : names.entrySet())
			if (e.getValue().equals(name))
				return e.getKey();
		return null;
	}

	private static void submit(String zedId, int messageId, DataInputStream in, DataOutputStream out) throws IOException {
		if (!names.containsKey(zedId)) {
			out.writeByte(5);
			return;
		}
		List<Score> sent = new ArrayList<Score>();
		for (int flag; (flag = in.readByte()) != 10;) {
			int table = in.readByte() - 1;
			if (flag < 0 || table < 0 || table > 3 || in.readByte() != 2)
				throw new IllegalArgumentException("field");
			int value = in.readInt();
			if (table == 0 ? value >= 0 : value > 0)
				sent.add(new Score(zedId, table, value, scores.size() + sent.size()));
		}
		scores.addAll(sent);
		save();
		out.writeByte(0);
		out.writeByte((messageId & 0x7F) % 127 + 1);
		tables(zedId, 1, out);
	}

	private static void fetch(String zedId, DataInputStream in, DataOutputStream out) throws IOException {
		int view = in.readByte();
		if ((view != 1 && view != 2) || in.readByte() != 10)
			throw new IllegalArgumentException("view " + view);
		out.writeByte(0);
		tables(zedId, view, out);
	}

	private static void tables(String zedId, int view, DataOutputStream out) throws IOException {
		for (int t = 0; t < 4; t++) {
			final boolean most = t == 0;
			Map<String, Score> best = new HashMap<String, Score>();
			for (Score s : scores) {
				Score b = best.get(s.zedId);
				if (s.table == t && (b == null || (most ? s.value > b.value : s.value < b.value)))
					best.put(s.zedId, s);
			}
			List<Score> rank = new ArrayList<Score>(best.values());
			rank.sort((a, b) -> a.value == b.value ? Integer.compare(a.seq, b.seq)
					: most ? Integer.compare(b.value, a.value) : Integer.compare(a.value, b.value));
			int own = rank.indexOf(best.get(zedId));
			List<Score> shown = new ArrayList<Score>(rank.subList(0, view == 2 ? 0 : Math.min(TOP, rank.size())));
			if (own >= shown.size())
				shown.add(rank.get(own));
			out.writeByte(shown.size());
			if (shown.isEmpty())
				continue;
			out.writeInt(own >= 0 ? Math.max(own + 1, shown.size()) : shown.size());
			for (Score s : shown) {
				writeString(out, names.get(s.zedId));
				out.write(s.zedId.substring(0, 3).getBytes(ISO));
				out.writeInt(s.value);
			}
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] bytes = s.getBytes(ISO);
		out.writeByte(bytes.length);
		out.write(bytes);
	}
}
