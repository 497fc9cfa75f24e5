package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** How a race ends other than by its laps: the damage end (J10) and the pause menu (J11). */
public class RaceEndTest {
	@Test
	public void damageEndsTheRaceOnPage100AndItsButtonReturnsToTheCups() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(0);
		RaceDriver.startQuickRace(1, 0, 0);
		waitForGo();
		// the HUD's red damage bar is progressCounter / 64 px long, below the dashboard's needle
		RaceDriver.ramUntil(new Emulator.Condition() { public boolean holds() { return Globals.session.progressCounter > 1100; } }, 60000);
		assertEquals(0xFF4040, Emulator.screen().getRGB(146 + 16, 203) & 0xFFFFFF);
		RaceDriver.ramUntil(new Emulator.Condition() { public boolean holds() { return Globals.gameState == 2; } }, 60000);
		assertEquals(1600, Globals.session.progressCounter);
		RaceDriver.onPage(100);
		Emulator.press(Emulator.FIRE);
		RaceDriver.onPage(30);
		Emulator.stop(midlet);
	}

	@Test
	public void pauseContinuesWithoutCountingThePauseRestartsFromTheGridAndQuits() throws Exception {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(0);
		RaceDriver.startQuickRace(1, 0, 0);
		Car player = Globals.graph.getNode(7);
		float gridX = player.position.x, gridZ = player.position.z;
		waitForGo();
		RaceDriver.driveUntil(new Emulator.Condition() { public boolean holds() { return Globals.raceTime > 3000; } }, 10000);

		// right soft key: page 10 over the race, race time stands still; continue
		Emulator.press(Emulator.SOFT_RIGHT);
		dialog(10);
		Emulator.sleep(200);
		long paused = Globals.raceTime;
		Emulator.sleep(2000);
		assertEquals(paused, Globals.raceTime);
		Emulator.press(Emulator.FIRE);
		waitForRace();
		Emulator.sleep(500);
		assertTrue("race time " + Globals.raceTime + " after a 2 s pause at " + paused, Globals.raceTime - paused < 1500);

		// the MIDlet paused: page 10; restart asks (page 9), no goes back, yes restarts from the grid
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		dialog(10);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		dialog(9);
		Emulator.press(Emulator.FIRE);
		dialog(10);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		dialog(9);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		waitForRace();
		assertEquals(0, Globals.gameState);
		assertTrue(Globals.countdownLeft > 3000);
		assertEquals(gridX, player.position.x, 1);
		assertEquals(gridZ, player.position.z, 1);
		assertEquals(0, Globals.session.lapCounts[0] + Globals.session.lapCounts[7] + Globals.session.progressCounter);

		// quit race asks (page 8); yes goes back to the menus
		waitForGo();
		Emulator.press(Emulator.SOFT_RIGHT);
		dialog(10);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		dialog(8);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		RaceDriver.onPage(1);
		assertNull(Globals.track.getRoot());
		Emulator.stop(midlet);
	}

	private static void waitForGo() {
		Emulator.waitFor("the start", new Emulator.Condition() { public boolean holds() { return Globals.gameState == 1 && !Engine.isFading(); } }, 15000);
	}

	private static void waitForRace() {
		Emulator.waitFor("the race", new Emulator.Condition() { public boolean holds() { return Engine.phase == 9; } }, 5000);
	}

	/** Waits for page shown over the paused race. */
	private static void dialog(final int page) {
		Emulator.waitFor("page " + page + " over the race", new Emulator.Condition() { public boolean holds() { return Engine.phase == 10 && Globals.screen.getPageId() == page; } }, 5000);
	}
}
