package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** A quick race chosen in the menus (J6) and raced to its end (J9). */
public class QuickRaceTest {
	/** Cup 1 shows its first car on page 32 as 0x40001: appearance 4, which GameSession.carIds races as type 0. */
	private static final int CUP = 1, CAR = 0, CAR_TYPE = 0;
	/** Page 21 lists the tracks 9, 10, 1, ...: track 9 is unlocked in a new game, track 10 is not. */
	private static final int TRACK = 9, LOCKED_TRACK = 10;
	/** The placeholder art is this grey; the rpm needle starts at the centre of the 48 x 48 dashboard, (148, 180). */
	private static final int HUD_GREY = 0x808080, NEEDLE_RED = 0xFF4040;

	@Test
	public void theChosenCarRacesTheChosenTrackToTheRankedResult() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(0);
		final GameSession session = Globals.session;

		// quick race -> cup -> car -> track: the locked track is refused
		RaceDriver.onPage(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		RaceDriver.choose(30, CUP);
		RaceDriver.choose(31 + CUP, CAR);
		RaceDriver.choose(20 + CUP, 1);
		Emulator.sleep(500);
		RaceDriver.onPage(20 + CUP);
		assertTrue(session.isTrackLocked(LOCKED_TRACK));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the race", new Emulator.Condition() { public boolean holds() { return Engine.phase == 9; } }, 60000);

		// the race opens on the chosen track, built from the pack, with the chosen car
		assertEquals(0, Globals.gameState);
		assertEquals(TRACK, session.currentTrack);
		assertEquals(0, Globals.track.remainingStrips());
		Group root = Globals.track.getRoot();
		assertNotNull(root);
		assertTrue(isChild(Globals.sceneRoot, root));
		assertTrue(root.getChildCount() > 0);
		final Car player = Globals.graph.getNode(7);
		assertEquals(CAR_TYPE, player.setupIndex);
		float gridX = player.position.x, gridZ = player.position.z;

		// 3-2-1: the cars wait while up is held; the HUD shows the count in the middle, no place yet
		Emulator.hold(Emulator.UP);
		Emulator.waitFor("the count from 2", new Emulator.Condition() { public boolean holds() { return Globals.countdownLeft > 0 && Globals.countdownLeft < 2500; } }, 5000);
		Emulator.sleep(200);
		assertEquals(0, Globals.gameState);
		assertEquals(gridX, player.position.x, 0.01);
		assertEquals(gridZ, player.position.z, 0.01);
		BufferedImage screen = Emulator.screen();
		assertEquals(HUD_GREY, screen.getRGB(88, 104) & 0xFFFFFF);
		assertFalse(HUD_GREY == (screen.getRGB(160, 8) & 0xFFFFFF));
		Emulator.waitFor("the start", new Emulator.Condition() { public boolean holds() { return Globals.gameState == 1; } }, 4000);
		Emulator.release(Emulator.UP);

		// down held: the car brakes, then reverses; going backwards it is stuck (the HUD's red mark), and after
		// 5.5 s it is put back on the track
		Emulator.hold(Emulator.DOWN);
		Emulator.waitFor("the car stuck", new Emulator.Condition() { public boolean holds() { return player.stuckTime != 0; } }, 10000);
		assertTrue(player.position.z < gridZ);
		Emulator.waitFor("the stuck mark", new Emulator.Condition() { public boolean holds() { return Globals.raceTime - player.stuckTime > 700; } }, 2000);
		assertEquals(0xFF0000, Emulator.screen().getRGB(88, 60) & 0xFFFFFF);
		Emulator.waitFor("the car put back", new Emulator.Condition() { public boolean holds() { return player.stuckTime == 0; } }, 8000);
		Emulator.release(Emulator.DOWN);
		assertTrue(player.velocity.length() < 1);
		assertTrue("off the centre line by " + offCentre(player), offCentre(player) < 20);

		// driven round with keys: the HUD shows place, laps, times, speed, gear, rpm and damage from the race state
		Sampler sampler = new Sampler();
		sampler.start();
		RaceDriver.driveUntil(new Emulator.Condition() { public boolean holds() { return RaceDriver.lap() == 1; } }, 30000);
		final long timed = Globals.raceTime;
		RaceDriver.driveUntil(new Emulator.Condition() { public boolean holds() { return Globals.raceTime > timed + 3000; } }, 10000);
		assertTrue(player.forwardSpeed() > 10);
		assertTrue(player.gear >= 1);
		assertTrue(player.rpm > 0);
		assertTrue(session.placement >= 0 && session.placement < 8);
		screen = Emulator.screen();
		assertEquals(HUD_GREY, screen.getRGB(160, 8) & 0xFFFFFF);
		assertFalse(HUD_GREY == (screen.getRGB(88, 104) & 0xFFFFFF));
		assertEquals(NEEDLE_RED, screen.getRGB(148, 180) & 0xFFFFFF);
		Globals.screen.drawHud(Image.createImage(176, 208).getGraphics());
		RaceDriver.driveUntil(new Emulator.Condition() { public boolean holds() { return RaceDriver.lap() == 2; } }, 30000);
		assertTrue(session.lastLapTimes[7] > timed);
		assertTrue(Globals.raceTime - session.lastLapTimes[7] < 1000);

		// after the last lap the race ends; the AI cars drove both lanes, overtook, kept off each other and
		// inside the walls; the result page ranks the eight cars, fire returns to the menus
		RaceDriver.driveUntil(new Emulator.Condition() { public boolean holds() { return Globals.gameState == 2; } }, 30000);
		sampler.running = false;
		assertEquals(Globals.settings[5] + 1, session.lapCounts[7]);
		assertEquals(3, sampler.lanes);
		assertTrue(sampler.overtakes > 0);
		assertTrue("a car " + sampler.offRoad + " off the centre line", sampler.offRoad <= 150);
		assertTrue("two cars " + sampler.closest + " apart", sampler.closest >= 15);
		RaceDriver.onPage(91);
		boolean[] ids = new boolean[8];
		for (int r = 0; r < 8; r++) {
			long id = session.rankings[r][0];
			assertTrue(id == 21 || id >= 30 && id < 37);
			ids[id == 21 ? 7 : (int) id - 30] = true;
			if (r > 0) {
				assertTrue(session.rankings[r - 1][1] <= session.rankings[r][1]);
			}
		}
		for (int i = 0; i < 8; i++) {
			assertTrue(ids[i]);
		}
		assertEquals(21, session.rankings[session.playerPlace][0]);
		Emulator.press(Emulator.FIRE);
		RaceDriver.onPage(1);
		Emulator.stop(midlet);
	}

	/** Distance from the track's centre line, halfway between the two lanes. */
	static float offCentre(Car car) {
		Vector3[] in = Globals.track.curves[0], out = Globals.track.curves[1];
		float best = Float.MAX_VALUE;
		for (int i = 0; i < in.length; i++) {
			float dx = (in[i].x + out[i].x) / 2 - car.position.x, dz = (in[i].z + out[i].z) / 2 - car.position.z;
			best = Math.min(best, (float) Math.sqrt(dx * dx + dz * dz));
		}
		return best;
	}

	private static boolean isChild(Group parent, Group child) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChild(i) == child) {
				return true;
			}
		}
		return false;
	}

	/** Watches the cars while they race: overtakes among the AI cars, distance off the road, closest pair. */
	private static final class Sampler extends Thread {
		volatile boolean running = true;
		int overtakes, frames, lanes;
		float offRoad, closest = Float.MAX_VALUE;

		public void run() {
			boolean[][] behind = new boolean[7][7];
			while (running) {
				if (Globals.gameState == 1) {
					frames++;
					int[] progress = new int[8];
					for (int i = 0; i < 8; i++) {
						Car car = Globals.graph.getNode(i);
						progress[i] = Globals.session.lapCounts[i] * 1000 + car.segment;
						lanes |= i < 7 ? 1 << ((RacerAI) Globals.session.carEntities[i]).lane : 0;
						offRoad = Math.max(offRoad, offCentre(car));
						for (int j = 0; j < i; j++) {
							closest = Math.min(closest, Vector3.distance(car.position, Globals.graph.getNode(j).position));
						}
					}
					for (int i = 0; i < 7; i++) {
						for (int j = 0; j < 7; j++) {
							if (progress[i] < progress[j]) {
								behind[i][j] = true;
							} else if (progress[i] > progress[j] && behind[i][j]) {
								behind[i][j] = false;
								overtakes++;
							}
						}
					}
				}
				Emulator.sleep(30);
			}
		}
	}
}
