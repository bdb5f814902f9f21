package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tracks (circ*.ci) and the tile shapes (*.v) as TrackMap reads and drives them. */
public class TrackDataTest {
	private static final String[] SHAPES = { "cclose.v", "cruce.v", "curva.v", "recta.v", "cA.v", "cB.v", "cL01.v",
			"cL02.v", "cL03.v" };
	/* a tile type that uses each shape (TrackMap.tileTypes) */
	private static final int[] TYPES = { 5, 1, 3, 12, 16, 17, 18, 19, 20 };

	private final TrackMap track = new TrackMap(new ModelInstance[21]);

	@Test
	public void eachTrackIsAClosedLoopOfNeighbouringCells() {
		for (int i = 0; i <= 8; i++) {
			// Eight race tracks, circ0 to circ7, then circEnd.
			String name = i < 8 ? "circ" + i : "circEnd";
			track.load(ResourceLoader.getInstance().loadBytes(name + ".ci"));
			short[] nodes = track.nodeIndices;
			int cols = track.columns;
			for (int j = 0; j < nodes.length; j++) {
				int a = nodes[j], b = nodes[(j + 1) % nodes.length];
				// Consecutive nodes, the last and the first included, must be grid neighbours
				// (Manhattan distance 1).
				assertEquals(name + " node " + j, 1, Math.abs(a % cols - b % cols) + Math.abs(a / cols - b / cols));
				// The low six bits of a cell give its tile type, and 0 is empty.
				assertTrue(name + " node " + j + " on an empty cell", (track.cellData[a] & 63) != 0);
				// RaceGame counts laps by indexOfNode: a race track passes each cell once
				assertTrue(name + " node " + j + " twice", i == 8 || track.indexOfNode(a) == j);
			}
		}
	}

	@Test
	public void eachShapeHandsACarOnAndStopsItAtItsWalls() {
		// one tile in the middle of a 3x3 map: one node (cell 4), no checkpoints, no stops, one time
		byte[] map = { 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 4, 0, 0, 0, 0, 0, 0 };
		// Bits 6 and 7 of the tile byte hold the quarter turn.
		for (int s = 0; s < SHAPES.length; s++) {
			byte[] v = ResourceLoader.getInstance().loadBytes(SHAPES[s]);
			// Offset just past the point table: a count byte, then two bytes per point.
			int edges = 1 + v[0] * 2;
			for (int r = 0; r < 4; r++) {
				map[6] = (byte) (TYPES[s] | r << 6);
				track.load(map);
				String at = SHAPES[s] + " turned " + r;
				for (int k = 0; k < v[edges + 1 + v[edges] * 4]; k++) {
					track.moveAlongSegment(4, k, 0);
					int[] car = { 4, 1, k, 0, TrackMap.workX, TrackMap.workY };
					// At most 50 steps, so a car stuck in the cell fails the test instead of
					// hanging it.
					for (int step = 0; car[0] == 4 && step < 50; step++) {
						track.advancePath(car);
					}
					// Near the end of the segment, where the car should be in the cell it leaves
					// into.
					track.moveAlongSegment(4, k, track.getSegmentCount(4, k) - 2);
					assertEquals(at + " segment " + k, track.cellIndexAt(TrackMap.workX, TrackMap.workY), car[0]);
					assertEquals(at + " segment " + k, 1, Math.abs(car[0] % 3 - 1) + Math.abs(car[0] / 3 - 1));
				}
				// a move across the middle of each wall stops on it
				for (int e = 0; e < v[edges]; e++) {
					int[] p = world(v, v[edges + 1 + e * 2], r), q = world(v, v[edges + 2 + e * 2], r);
					int mx = (p[0] + q[0]) / 2, my = (p[1] + q[1]) / 2;
					double nx = p[1] - q[1], ny = q[0] - p[0], len = Math.sqrt(nx * nx + ny * ny);
					// 300 units to each side of the wall's midpoint, along its normal.
					int dx = (int) (nx * 300 / len), dy = (int) (ny * 300 / len);
					assertTrue(at + " wall " + e, track.collides(mx - dx, my - dy, mx + dx, my + dy, false));
					assertTrue(at + " wall " + e + " hit", RaceGame.distanceSquared(RaceGame.hitX, RaceGame.hitY, mx, my) < 100 * 100);
				}
			}
		}
	}

	/* a wall point of the shape, turned like TrackMap turns the middle cell's tile, in world units */
	private static int[] world(byte[] v, int point, int rotation) {
		// Shape coordinates from 0 to 255 scale to a 24700-unit tile: 255 gives 24700, 128 gives
		// 12398.
		int x = (v[1 + point * 2] & 255) * 24700 / 255, y = (v[2 + point * 2] & 255) * 24700 / 255;
		int[][] turned = { { x, y }, { 24699 - y, x }, { 24699 - x, 24699 - y }, { y, 24699 - x } };
		return new int[] { turned[rotation][0] + 12350, turned[rotation][1] + 12350 };
	}
}
