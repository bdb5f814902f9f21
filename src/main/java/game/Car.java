/*
 * Moves and draws one car a frame. update chooses one mover for the frame: replay of recorded
 * samples when type is 2 or ghostState is 2, path following for type 1 once mode is non-zero, or
 * key-driven driving for every other car. It then derives height, rpm, altitude and wheel spin
 * from the speed that mover left. Crash and skid sounds are rate-limited by countdowns reloaded
 * from delay. render poses the body, wheels, shadow and headlight from position and angle.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A car of the race: the player's (type 0, driven by the keys), a traffic car
 * (type 1, driven along the track's path) or a ghost (type 2, replaying
 * recorded samples). Angles are in RaceGame's internal units (360 * 1024 a
 * turn), speeds in world units per second.
 */
public final class Car {

	/* speed in rpm units (km/h * 50) at which each gear ends */
	public static int[] rpmTable = { 0, 1200, 2200, 3200, 4200, 5000, 5400 };

	/* wheel offsets of the four car models: x, y, front z, rear z */
	private static final int[][] wheelOffsets = { { 310, 110, 520, -470 },
			{ 300, 110, 500, -460 }, { 320, 100, 540, -500 },
			{ 300, 120, 480, -450 } };

	/**
	 * One full turn in internal units, used in render to map angle onto the 4096-per-turn scale
	 * that rotate takes.
	 */
	private static final int TURN = 360 * 1024;
	/**
	 * World units per second for traffic; with ms = 50 a traffic car covers 550 units in that
	 * update.
	 */
	private static final int TRAFFIC_SPEED = 11000;
	/**
	 * Centre distance below which the player touches another car; it is compared squared, as a
	 * long.
	 */
	private static final int CAR_RADIUS = 1200;

	public ModelInstance mesh;
	private ModelInstance wheel;
	private int type;
	private int carIndex;
	private float[] params;

	public Transform transform;
	public int x, y, z, prevY;
	public int angle;
	public int altitude;
	public float zoomFactor;
	public int rpm;
	public int mode;
	public int delay; // updates before a crash or a skid sounds again
	public int ghostState;
	public short[] ghostData;
	/**
	 * Path state for drive: [0] is the current cell and [4], [5] the point being driven to;
	 * RaceGame.track.advancePath moves it on.
	 */
	public int[] placement;

	private int speed;
	private int steer, wheelSpin;
	private int crashTimer, skidTimer;
	int crashes; // crashes that sounded
	/**
	 * sample indexes ghostData in steps of three (x, z, angle); sampleTick counts 0 to 19 within
	 * one segment.
	 */
	private int sample, sampleTick;

	public Car(final ModelInstance mesh, final ModelInstance wheel,
			final int type, final short[] ghostData, final float[] params) {
		this.mesh = mesh;
		this.wheel = wheel;
		this.type = type;
		this.ghostData = ghostData;
		this.params = params;
		carIndex = GameScreen.selectedCar;
		transform = new Transform();
		commit();
	}

	/**
	 * rpm 0 is gear 0; otherwise it counts the thresholds passed, capped at 6. With rpm 2500, 1200
	 * and 2200 are passed and 3200 is not, giving gear 3.
	 */
	public final int getGear() {
		if (rpm == 0) {
			return 0;
		}
		int gear = 1;
		while (gear < rpmTable.length - 1 && rpm >= rpmTable[gear]) {
			gear++;
		}
		return gear;
	}

	public final void setPosition(final int px, final int pz) {
		x = px;
		z = pz;
		y = RaceGame.track.getHeightAt(x, z);
		// prevY matches y, so a teleport shows no vertical step.
		prevY = y;
	}

	/** The player's car back on the start node, facing along the track, stopped. */
	public final void reset() {
		final TrackMap track = RaceGame.track;
		final int start = track.nodeIndices[0];
		// The modulo wraps to the start node on a one-node track; the facing comes from the column
		// and row difference, scaled as setPosition scales cells.
		final int next = track.nodeIndices[1 % track.nodeIndices.length];
		angle = RaceGame.toInternal(RaceGame.angleOf(
				(next % track.columns - start % track.columns) * 24700,
				(next / track.columns - start / track.columns) * 24700));
		setPosition(start % track.columns * 24700, start / track.columns * 24700);
		speed = 0;
		rpm = 0;
		steer = 0;
		zoomFactor = 0;
		altitude = 0;
		crashTimer = 0;
	}

	/** A replay starts again from its first sample. */
	public final void commit() {
		sample = 0;
		sampleTick = 0;
		// Positions are stored divided by 10 and angles by 100; one whole sample is needed to
		// place the car.
		if (ghostData != null && ghostData.length >= 3) {
			setPosition(ghostData[0] * 10, ghostData[1] * 10);
			angle = ghostData[2] * 100;
		}
	}

	public final void update(final long ms) {
		prevY = y;
		if (crashTimer > 0) {
			crashTimer--;
		}
		if (skidTimer > 0) {
			skidTimer--;
		}
		if (type == 2 || ghostState == 2) {
			replay();
		} else if (type == 1) {
			if (mode != 0) {
				drive(ms);
			}
		} else {
			steerAndMove(ms);
		}
		y = RaceGame.track.getHeightAt(x, z);
		// Example: speed 10000 gives rpm 2250, which is gear 3.
		rpm = RaceGame.absInt(speed) * 225 / 1000;
		altitude = RaceGame.absInt(speed);
		wheelSpin += speed * ms / 2000;
	}

	private void steerAndMove(final long ms) {
		final int top = (int) (params[0] * 222);
		final boolean racing = mode == 1;
		final boolean up = racing && GameMIDlet.keyHeld[0];
		final boolean down = racing && GameMIDlet.keyHeld[1];
		int turn = 0;
		if (racing && GameMIDlet.keyHeld[2]) {
			turn = -1;
		} else if (racing && GameMIDlet.keyHeld[3]) {
			turn = 1;
		}

		if (up) {
			final int accel = (int) (top * (params[2] + 1500) / 10000);
			// The gain shrinks as speed rises: full at rest, half at top. With top 22200,
			// params[2] 500 and ms 50, accel is 4440 and speed at rest gains 222. The long cast
			// keeps the product from overflowing.
			speed += (int) ((long) accel * (2 * top - speed) / (2 * top) * ms / 1000);
			if (speed > top) {
				speed = top;
			}
		} else if (down) {
			// Braking a moving car costs 2 * top per second; once stopped it reverses, up to a
			// quarter of top.
			speed = speed > 0 ? RaceGame.approach(speed, 0, (int) (2 * top * ms / 1000))
					: RaceGame.approach(speed, -top / 4, (int) (top * ms / 2000));
		} else {
			// Coasting slows by top per second in mode 2, and by a third of that otherwise.
			speed = RaceGame.approach(speed, 0, (int) ((mode == 2 ? top : top / 3) * ms / 1000));
		}

		// steering is quicker with a lower handling value (params[1])
		final int grip = RaceGame.min(1024, RaceGame.absInt(speed) * 3 * 1024 / top);
		// params[1] 1000 at full grip gives 92160 units, 90 degrees, per second.
		steer = turn * (int) (90 * 1024 * 1000 / params[1]) * grip / 1024;
		// Reversing swaps the sense of the turn.
		angle += (speed < 0 ? -steer : steer) * ms / 1000;
		zoomFactor = RaceGame.approachFloat(zoomFactor, -turn * 1.5f * grip / 1024, 0.1f);
		// The skid sound needs a turn above 70% of top, then stays quiet for delay updates.
		if (turn != 0 && speed > top * 7 / 10 && skidTimer == 0) {
			RaceGame.playSound(GameMIDlet.soundIds[8]);
			skidTimer = delay;
		}

		// sin and cos are scaled by 1024 and speed is per second, hence the division by 1024000.
		final int dx = (int) (RaceGame.sin(angle) * speed * ms / 1024000);
		final int dz = (int) (RaceGame.cos(angle) * speed * ms / 1024000);
		// On a wall the car is put at the hit point left in RaceGame.hitX and hitY, and speed
		// drops to zero.
		if (RaceGame.track.collides(x, z, x + dx, z + dz, true)) {
			x = RaceGame.hitX;
			z = RaceGame.hitY;
			crash(0);
			return;
		}
		x += dx;
		z += dz;
		final Car[] others = MainCanvas.raceGame == null ? null : MainCanvas.raceGame.cars;
		// Starts at 1, skipping cars[0], the player's own entry.
		for (int i = 1; others != null && i < others.length; i++) {
			if (RaceGame.distanceSquared(x, z, others[i].x, others[i].z) < (long) CAR_RADIUS * CAR_RADIUS) {
				// The move is undone and the car bounces back at a third of its speed.
				x -= dx;
				z -= dz;
				crash(-speed / 3);
				return;
			}
		}
	}

	private void crash(final int bounce) {
		// Only a crash above 2000 while crashTimer is zero counts, sounds and vibrates, so a car
		// pressed into a wall counts once per delay window.
		final boolean hard = RaceGame.absInt(speed) > 2000;
		speed = bounce;
		if (hard && crashTimer == 0) {
			crashes++;
			crashTimer = delay;
			RaceGame.playSound(GameMIDlet.soundIds[6]);
			if (GameMIDlet.vibrateOn) {
				Display.getDisplay(GameMIDlet.instance).vibrate(200);
			}
		}
	}

	/* traffic: towards the next point of the path, then on along it */
	private void drive(final long ms) {
		int step = (int) (TRAFFIC_SPEED * ms / 1000);
		speed = TRAFFIC_SPEED;
		// Up to eight path points can be passed in one update, so a long frame still spends its
		// whole step.
		for (int k = 0; k < 8 && step > 0; k++) {
			final int dx = placement[4] - x, dz = placement[5] - z;
			final int dist = (int) Math.sqrt((double) dx * dx + (double) dz * dz);
			// On reaching the point the car snaps to it and keeps the leftover distance for the
			// next point.
			if (dist <= step) {
				x = placement[4];
				z = placement[5];
				step -= dist;
				final int cell = placement[0];
				RaceGame.track.advancePath(placement);
				if (placement[0] != cell) {
					// a new tile's path starts behind its border point
					RaceGame.track.advancePath(placement);
				}
			} else {
				// Otherwise it moves part way along the straight line and faces the point.
				x += dx * step / dist;
				z += dz * step / dist;
				angle = RaceGame.toInternal(RaceGame.angleOf(dx, dz));
				step = 0;
			}
		}
	}

	/* ghost: between the samples recorded every 20 updates */
	private void replay() {
		if (mode != 1 || ghostData == null) {
			return;
		}
		final int next = sample + 3;
		// The next sample must be complete; past the last one the ghost stops, in mode 2.
		if (next + 2 >= ghostData.length) {
			mode = 2;
			speed = 0;
			return;
		}
		// t is in 1024ths of the segment: tick 10 gives 512, halfway.
		final int t = sampleTick * 1024 / 20;
		final int nx = RaceGame.lerp(ghostData[sample] * 10, ghostData[next] * 10, t);
		final int nz = RaceGame.lerp(ghostData[sample + 1] * 10, ghostData[next + 1] * 10, t);
		// Distance moved this update times 20; update turns it into rpm and wheel spin.
		speed = (int) Math.sqrt(RaceGame.distanceSquared(x, z, nx, nz)) * 20;
		x = nx;
		z = nz;
		angle = RaceGame.lerpAngle(ghostData[sample + 2] * 100, ghostData[next + 2] * 100, t);
		if (++sampleTick >= 20) {
			sampleTick = 0;
			sample = next;
		}
	}

	public final void render(final Graphics g) {
		transform.reset();
		transform.translate(x, y, z);
		// Example: an angle of 90 * 1024 becomes 1024 of 4096.
		transform.rotate(0, 4096, 0, angle % TURN * 4096 / TURN);

		mesh.pose.copyFrom(transform);
		mesh.pose.scale(7000, 7000, 7000);
		mesh.render();
		if (wheel != null) {
			renderWheels(mesh.pose, steer * 4096 / TURN, wheel, wheelSpin, carIndex);
		}
		GameMIDlet.shadow.pose.copyFrom(transform);
		GameMIDlet.shadow.render();
		if (RaceGame.screenMode == 1) {
			GameMIDlet.headlight.pose.copyFrom(transform);
			GameMIDlet.headlight.render();
		}
	}

	/** The four wheels on the body's pose, front ones turned by steer, all rolled by spin. */
	public static void renderWheels(final Transform body, final int steer,
			final ModelInstance wheel, final int spin, final int carIndex) {
		// carIndex was taken from GameScreen.selectedCar when the car was built.
		final int[] o = wheelOffsets[carIndex];
		for (int i = 0; i < 4; i++) {
			wheel.pose.copyFrom(body);
			// Even wheels sit at +x and odd ones at -x; the first two use the front z and the
			// others the rear z.
			wheel.pose.translate((i & 1) == 0 ? o[0] : -o[0], o[1], i < 2 ? o[2] : o[3]);
			if (i < 2) {
				wheel.pose.rotate(0, 4096, 0, steer);
			}
			if ((i & 1) == 1) {
				// Odd wheels get a half turn so they face outward, and their spin is negated so
				// all four roll the same way.
				wheel.pose.rotate(0, 4096, 0, 2048);
			}
			wheel.pose.rotate(4096, 0, 0, (i & 1) == 1 ? -spin : spin);
			wheel.render();
		}
	}
}
