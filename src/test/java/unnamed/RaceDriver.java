package unnamed;

/**
 * Test helper: drives the player's car (car 7) round the track with keys, as a player would. It holds up, holds
 * left or right toward a point a little ahead on the inner lane (curves[0]), and holds down instead of up while the
 * car is very fast and the track further ahead turns. Also: the way from the main menu into a quick race.
 */
final class RaceDriver {
	/**
	 * Curve samples (about 35 units apart on the placeholder track) ahead of the nearest one that the car steers
	 * for, and that it brakes for. Braking drops the throttle to 0 (Driver), so it is kept for high speeds only.
	 */
	private static final int LOOK_AHEAD = 10, BRAKE_AHEAD = 14;
	/** Above this speed the car brakes while the track BRAKE_AHEAD samples ahead turns away by more than TURN (radians). */
	private static final float CORNER_SPEED = 50, TURN = 0.35f;
	/** Other cars nearer than this are rammed. */
	private static final float RAM_RANGE = 200;

	private static int steering, pedal;

	/** Drives the player's car with keys until done holds; fails after millis. All keys are released at the end. */
	static void driveUntil(Emulator.Condition done, long millis) {
		until(done, millis, false);
	}

	/** Drives the player's car with keys into other cars and the walls until done holds; fails after millis. */
	static void ramUntil(Emulator.Condition done, long millis) {
		until(done, millis, true);
	}

	private static void until(Emulator.Condition done, long millis, boolean ramming) {
		long end = System.currentTimeMillis() + millis;
		steering = pedal = 0;
		try {
			while (!done.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the player's car did not get there in " + millis + " ms (phase " + Engine.phase
							+ ", gameState " + Globals.gameState + ", laps " + lap() + ")");
				}
				if (ramming) {
					ram();
				} else {
					drive();
				}
				Emulator.sleep(20);
			}
		} finally {
			steering = key(steering, 0);
			pedal = key(pedal, 0);
		}
	}

	/**
	 * Holds up; steers into the nearest other car ahead while one is near, and otherwise left, into the wall on
	 * the left (the outside wall, on the placeholder oval), and grinds along it.
	 */
	private static void ram() {
		Car car = player();
		int turn = Emulator.LEFT;
		if (Engine.phase == 9 && car != null && car.position != null && car.forward != null) {
			float best = RAM_RANGE * RAM_RANGE;
			for (int i = 0; i < 7; i++) {
				Car other = Globals.graph.getNode(i);
				float dx = other.position.x - car.position.x, dz = other.position.z - car.position.z;
				float d = dx * dx + dz * dz;
				if (d < best && car.forward.x * dx + car.forward.z * dz > 0) {
					best = d;
					turn = turn(car, other.position) > 0 ? Emulator.LEFT : Emulator.RIGHT;
				}
			}
		}
		steering = key(steering, turn);
		pedal = key(pedal, Engine.phase == 9 ? Emulator.UP : 0);
	}

	/**
	 * Waits until page is shown in the menus and settled: its loads done and no fade running, so that the next
	 * key is seen (a load step can hold a frame for longer than a key press).
	 */
	static void onPage(final int page) {
		Emulator.waitForPage(page);
		Emulator.waitFor("page " + page + " to settle", new Emulator.Condition() {
			public boolean holds() {
				return Engine.phase == 8 && Globals.screen.getPageId() == page && ((ManagerBase) Engine.sceneCache).state == 2
						&& !Engine.isFading();
			}
		}, 30000);
		Emulator.sleep(150);
	}

	/**
	 * From the main menu (page 1): quick race, cup (page 30 item), car (item of page 31 + cup) and track (item of
	 * page 20 + cup), then waits for the race (phase 9). The track must be unlocked.
	 */
	static void startQuickRace(int cup, int car, int track) {
		onPage(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		choose(30, cup);
		choose(31 + cup, car);
		choose(20 + cup, track);
		Emulator.waitFor("the race", new Emulator.Condition() { public boolean holds() { return Engine.phase == 9; } }, 60000);
	}

	/** On page, moves right to item and presses fire. */
	static void choose(int page, int item) {
		onPage(page);
		for (int i = 0; i < item; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
	}

	/** The player's crossings of the start line, or -1 outside a race. */
	static int lap() {
		GameSession session = Globals.session;
		return session == null || session.lapCounts == null ? -1 : session.lapCounts[7];
	}

	static Car player() {
		return Globals.graph == null || Graph.nodeCount < 8 ? null : Globals.graph.getNode(7);
	}

	private static void drive() {
		Car car = player();
		TrackMesh track = Globals.track;
		if (Engine.phase != 9 || car == null || car.position == null || car.forward == null || track == null || track.curves == null
				|| track.curves[0] == null) {
			steering = key(steering, 0);
			pedal = key(pedal, Engine.phase == 9 ? Emulator.UP : 0);
			return;
		}
		Vector3[] curve = track.curves[0];
		int nearest = nearest(curve, car.position);
		float turn = turn(car, curve[(nearest + LOOK_AHEAD) % curve.length]);
		// the key is held until the turn changes side: a released key halves the steering each frame (Driver)
		steering = key(steering, turn > 0 ? Emulator.LEFT : Emulator.RIGHT);
		boolean brake = car.forwardSpeed() > CORNER_SPEED && Math.abs(turn(car, curve[(nearest + BRAKE_AHEAD) % curve.length])) > TURN;
		pedal = key(pedal, brake ? Emulator.DOWN : Emulator.UP);
	}

	private static int nearest(Vector3[] curve, Vector3 p) {
		int nearest = 0;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < curve.length; i++) {
			float dx = curve[i].x - p.x, dz = curve[i].z - p.z;
			float d = dx * dx + dz * dz;
			if (d < best) {
				best = d;
				nearest = i;
			}
		}
		return nearest;
	}

	/** The angle in x/z from the car's forward axis to the target, positive to the left key's side. */
	private static float turn(Car car, Vector3 target) {
		float tx = target.x - car.position.x, tz = target.z - car.position.z;
		float cross = car.forward.z * tx - car.forward.x * tz, dot = car.forward.x * tx + car.forward.z * tz;
		return (float) Math.atan2(cross, dot);
	}

	/** Moves the held key from held to wanted (0 = none); returns wanted. */
	private static int key(int held, int wanted) {
		if (held != wanted) {
			if (held != 0) {
				Emulator.release(held);
			}
			if (wanted != 0) {
				Emulator.hold(wanted);
			}
		}
		return wanted;
	}
}
