package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race rules (issue 3) through GameSession and the real cars on the placeholder track. The
 * MIDlet boots once to the main menu; then its frame loop is stopped and this thread runs the
 * frames (a load step, then the phase's step), starts races with the track page's command and
 * calls the session's own methods where a rule depends on driving.
 */
public class RaceRulesTest {
	private static MIDlet midlet;

	@BeforeClass
	public static void bootToTheMenu() {
		midlet = Emulator.start();
		Emulator.bootToMenu(0);
		Globals.scene.stopLoop();
	}

	@AfterClass
	public static void stopTheGame() {
		Emulator.stop(midlet);
	}

	@Test
	public void lapsPlacesAndTheFinishOrderOfAQuickRace() {
		GameSession s = Globals.session;
		s.gameMode = 2;
		s.currentCup = 1;
		s.currentTrack = 3;
		assertTrue("track 3 starts locked", s.isTrackLocked(3));
		startRace(262145);
		assertEquals("the car page 32 shows (0x40001 in the other packing) is type 0", 0, car(7).setupIndex);
		assertEquals("the lap total, options [5]", 2, Globals.settings[5]);

		// The countdown's fly-in camera looks down at the car through a right-handed, orthonormal
		// basis.
		float[] view = new float[16];
		Globals.scene.transform.get(view);
		assertTrue("the camera looks down", Math.abs(view[6]) > 0.1f);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				assertEquals(i == j ? 1f : 0f, view[i] * view[j] + view[4 + i] * view[4 + j] + view[8 + i] * view[8 + j], 1e-4f);
			}
		}
		assertEquals(1f, view[0] * (view[5] * view[10] - view[9] * view[6]) - view[4] * (view[1] * view[10] - view[9] * view[2]) + view[8] * (view[1] * view[6] - view[5] * view[2]), 1e-4f);

		// The first crossing only starts the timing; a later one counts once the Driver passed
		// the halfway waypoint.
		s.recordLap(7);
		s.recordLap(7);
		assertEquals(1, s.lapCounts[7]);

		// Placement: ahead by laps, then by section, then by distance to the next gate.
		s.recordLap(0);
		s.recordLap(0);
		for (int i = 1; i <= 4; i++) {
			s.recordLap(i);
		}
		put(7, 60, 0.3f);
		put(3, 60, 0.7f);
		put(4, 60, 0.1f);
		put(1, 64, 0.5f);
		put(2, 56, 0.5f);
		s.updateFrame();
		assertEquals("cars 0, 1 and 3 ahead", 3, s.placement);

		// AIs 2, then 0 finish at the crossing after their last lap.
		clock();
		s.recordLap(2);
		assertEquals(0, s.finishTimes[2]);
		clock();
		s.recordLap(2);
		long first = Globals.raceTime;
		assertEquals(first, s.finishTimes[2]);
		clock();
		s.recordLap(0);
		long second = Globals.raceTime;
		assertEquals(second, s.finishTimes[0]);

		// The player: two timed laps, each driven past halfway on the outer lane, 70 from the
		// inner lane whose waypoints the Driver follows.
		lapOnTheOuterLane();
		clock();
		s.recordLap(7);
		long lapOne = Globals.raceTime;
		assertEquals(2, s.lapCounts[7]);
		assertEquals(lapOne, s.lastLapTimes[7]);
		assertEquals(1, Globals.gameState);
		lapOnTheOuterLane();
		clock();
		s.recordLap(7);
		long end = Globals.raceTime;
		assertEquals(3, s.lapCounts[7]);
		assertEquals(end, s.finishTimes[7]);
		assertEquals(end - lapOne, s.lapDurations[7]);
		assertTrue("best lap " + Globals.bestLap, Globals.bestLap <= end - lapOne);
		assertEquals(2, Globals.gameState);

		// AIs 1, 4, then 3 finish after the player.
		long[] after = new long[3];
		int[] late = {1, 4, 3};
		for (int k = 0; k < 3; k++) {
			clock();
			finish(late[k]);
			after[k] = Globals.raceTime;
		}
		// A finished car crossing again keeps its finish time.
		clock();
		s.recordLap(2);
		assertEquals(first, s.finishTimes[2]);

		// Cars 5 and 6 have not finished: the race runs a few frames so that they drive, and
		// they are ranked by the time their speed gives.
		for (int f = 0; f < 10; f++) {
			frame();
		}
		assertTrue(car(5).forwardSpeed() > 0 && car(6).forwardSpeed() > 0);
		resolve();
		framesUntil("page 91", new Emulator.Condition() { public boolean holds() { return Engine.phase == 8 && Globals.screen.getPageId() == 91; } });

		// Names: cars 0-6 are 30-36 in cup 1, the player 21; then the finish time.
		long[][] table = {{32, first}, {30, second}, {21, end}, {31, after[0]}, {34, after[1]}, {33, after[2]}};
		for (int r = 0; r < table.length; r++) {
			assertArrayEquals("place " + (r + 1), table[r], s.rankings[r]);
		}
		assertTrue(s.rankings[6][0] == 35 && s.rankings[7][0] == 36 || s.rankings[6][0] == 36 && s.rankings[7][0] == 35);
		assertTrue(s.rankings[6][1] > after[2] && s.rankings[7][1] > s.rankings[6][1]);
		assertEquals(2, s.playerPlace);
		assertFalse("a top-3 place unlocks the track", s.isTrackLocked(3));
	}

	@Test
	public void damageEndsThePlayersRaceAt1600() {
		GameSession s = Globals.session;
		s.gameMode = 2;
		s.currentCup = 0;
		s.currentTrack = 7;
		startRace(0);

		// The player's car is put against car 6 again and again, each time after a physics frame
		// (the first one sets the cars on the road); each pass that pushes it out of contact counts.
		Car player = car(7);
		Car other = car(6);
		Globals.graph.updateAll();
		for (int hit = 0; s.progressCounter < 1600; hit++) {
			assertTrue("hits " + hit, hit < 400);
			Globals.graph.updateAll();
			int before = s.progressCounter;
			player.place(other.position.x + 1, other.position.y, other.position.z, Globals.track.startAngle);
			player.update(Globals.frameTime);
			assertTrue(s.progressCounter > before);
		}
		clock();
		assertEquals(1600, s.progressCounter);
		assertEquals(2, Globals.gameState);
		assertEquals(Globals.raceTime, s.finishTimes[7]);
		// From then on the Driver ignores the controls and brakes, with a little throttle.
		((Driver) s.carEntities[7]).update();
		assertEquals(0.1f, player.throttle, 0f);
		assertEquals(0f, player.steerInput, 0f);

		// A car behind its section for 5.5 s of race time is put back; the marker it leaves is
		// the section's start edge turned flat, (-dz, 0, dx). Car 0 is moved 300 back from the
		// grid; car 1 from the first section 200 back, behind the last one, to which its section
		// wraps (the last section's start edge is the lap line).
		Vector3 back = Globals.track.tangent;
		Vector3 grid = new Vector3(car(0).position);
		int gridSegment = car(0).segment;
		put(1, 0, 0.5f);
		int[] stuck = {0, 1};
		int[] distance = {300, 200};
		for (int k = 0; k < 2; k++) {
			Car c = car(stuck[k]);
			c.place(c.position.x - distance[k] * back.x, c.position.y, c.position.z - distance[k] * back.z, Globals.track.startAngle);
			c.update(Globals.frameTime);
			assertTrue(c.stuckTime > 0);
		}
		assertEquals(Globals.track.outlinePoints.length - 4, car(1).segment);
		while (Globals.raceTime - Math.max(car(0).stuckTime, car(1).stuckTime) <= 5500) {
			Emulator.sleep(100);
			s.updateFrame();
		}
		for (int k = 0; k < 2; k++) {
			Car c = car(stuck[k]);
			Vector3 a = Globals.track.outlinePoints[c.segment];
			Vector3 b = Globals.track.outlinePoints[c.segment + 1];
			assertTrue("the edge runs across the road, along x", Math.abs(a.x - b.x) > 100);
			c.update(Globals.frameTime);
			assertEquals(0f, c.stuckTime, 0f);
			Vector3 marker = Globals.scene.respawnMarker;
			assertEquals(b.z - a.z, marker.x, 1e-3f);
			assertEquals(0f, marker.y, 0f);
			assertEquals(a.x - b.x, marker.z, 1e-3f);
		}

		// The player's car there too, with car 2 standing on the spot it would be put back to: it
		// stays where it is.
		Car c = car(7);
		c.place(grid.x - 250 * back.x, grid.y, grid.z - 250 * back.z, Globals.track.startAngle);
		c.segment = gridSegment;
		c.update(Globals.frameTime);
		assertTrue(c.stuckTime > 0);
		while (Globals.raceTime - c.stuckTime <= 5500) {
			Emulator.sleep(100);
			s.updateFrame();
		}
		Vector3 a = Globals.track.outlinePoints[c.segment];
		Vector3 b = Globals.track.outlinePoints[c.segment + 1];
		Vector3 spot = new Vector3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
		car(2).place(spot.x, spot.y, spot.z, Globals.track.startAngle);
		c.update(Globals.frameTime);
		assertEquals(0f, c.stuckTime, 0f);
		assertTrue(Vector3.distance(c.position, spot) > 100);

		resolve();
		framesUntil("page 100", new Emulator.Condition() { public boolean holds() { return Engine.phase == 8 && Globals.screen.getPageId() == 100; } });
	}

	@Test
	public void aChampionshipRaceAddsPointsByPlace() {
		GameSession s = Globals.session;
		s.gameMode = 1;
		s.resetChampionship();
		s.selectCup(0);
		assertEquals(0, s.currentTrack);
		assertTrue(s.isTrackLocked(0));
		startRace(0);

		// The cars finish in this order, the player 5th after its two laps past halfway.
		int[] order = {5, 2, 6, 0, 7, 1, 3, 4};
		for (int k = 0; k < order.length; k++) {
			if (order[k] == 7) {
				s.recordLap(7);
				lapOnTheOuterLane();
				clock();
				s.recordLap(7);
				lapOnTheOuterLane();
			}
			clock();
			finish(order[k]);
		}
		resolve();
		framesUntil("page 79", new Emulator.Condition() { public boolean holds() { return Engine.phase == 8 && Globals.screen.getPageId() == 79; } });

		// 30, 20, 15, 10, 6, 4, 2, 1 points by place; the table shows the points of each place.
		assertArrayEquals(new int[] {10, 4, 20, 2, 1, 30, 15, 6}, s.cupPoints);
		long[] names = {27, 24, 28, 22, 21, 23, 25, 26};
		for (int r = 0; r < 8; r++) {
			assertArrayEquals("place " + (r + 1), new long[] {names[r], GameSession.pointValues[r]}, s.rankings[r]);
		}
		assertEquals(4, s.playerPlace);
		assertTrue("5th place leaves the track locked", s.isTrackLocked(0));

		// The cup goes on: the next race, and the standings by points (after one race in the
		// order of that race), both saved.
		assertFalse(s.isCompleted(0));
		s.advanceRace();
		s.storePointRankings();
		assertEquals(1, s.currentIndex);
		assertEquals(GameSession.cupTracks[0][1], s.currentTrack);
		for (int r = 0; r < 8; r++) {
			assertArrayEquals(new long[] {names[r], GameSession.pointValues[r]}, s.rankings[r]);
		}
		assertEquals(72, SceneCache.readStore(Globals.tocardNames[1]).length);
		// Behind on points the player does not qualify, and the cup starts over.
		assertFalse(s.playerLeads());
		assertEquals(0, s.currentIndex);
	}

	private static Car car(int i) {
		return Globals.graph.getNode(i);
	}

	/** One frame as Engine's loop runs it, painting left out. */
	private static void frame() {
		Engine.sceneCache.advanceLoad();
		Globals.scene.step();
	}

	private static void framesUntil(String what, Emulator.Condition done) {
		for (int f = 0; !done.holds(); f++) {
			if (f > 3000) {
				fail("no " + what + " (phase " + Engine.phase + ")");
			}
			frame();
		}
	}

	/** Starts a race with the command of the track page's fire, then waits out the countdown. */
	private static void startRace(int carValue) {
		Globals.session.chosenCar = carValue;
		Globals.screen.handleCommand(-29);
		framesUntil("race", new Emulator.Condition() { public boolean holds() { return Engine.phase == 9; } });
		long end = System.currentTimeMillis() + 7000;
		while (Globals.gameState == 0) {
			assertTrue("countdown", System.currentTimeMillis() < end);
			Emulator.sleep(50);
			Globals.session.updateFrame();
		}
	}

	/** Lets race time pass; the race clock is read in the session's frame. */
	private static void clock() {
		Emulator.sleep(20);
		Globals.session.updateFrame();
	}

	/** Places the car on the road in the section starting at outline point s, f of the way along. */
	private static void put(int i, int s, float f) {
		Vector3[] o = Globals.track.outlinePoints;
		float x = ((o[s].x + o[s + 1].x) * (1 - f) + (o[s + 2].x + o[s + 3].x) * f) / 2;
		float y = ((o[s].y + o[s + 1].y) * (1 - f) + (o[s + 2].y + o[s + 3].y) * f) / 2;
		float z = ((o[s].z + o[s + 1].z) * (1 - f) + (o[s + 2].z + o[s + 3].z) * f) / 2;
		car(i).place(x, y, z, Globals.track.startAngle);
		car(i).reset();
		assertEquals(s, car(i).segment);
	}

	/** Drives the player's car once round the outer lane; the Driver checks each point. */
	private static void lapOnTheOuterLane() {
		Driver driver = (Driver) Globals.session.carEntities[7];
		Vector3[] lane = Globals.track.curves[1];
		for (int k = 0; k < lane.length; k++) {
			driver.car.place(lane[k].x, lane[k].y, lane[k].z, Globals.track.startAngle);
			driver.update();
		}
	}

	/** The car's remaining crossings, up to its finish. */
	private static void finish(int i) {
		while (Globals.session.lapCounts[i] < 3) {
			Globals.session.recordLap(i);
		}
	}

	/**
	 * 5 s after the player's finish the result dialog fades in; once the fade is over the race is
	 * resolved. The stopped loop counts no fade down, so the test ends it.
	 */
	private static void resolve() {
		GameSession s = Globals.session;
		while (Globals.raceTime <= s.finishTimes[7] + 5000) {
			Emulator.sleep(100);
			s.updateFrame();
		}
		assertTrue(Engine.isFading());
		Engine.startFadeIn(0, 0);
		s.updateFrame();
		assertEquals(0, Globals.gameState);
	}
}
