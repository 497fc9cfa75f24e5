package unnamed;

import static unnamed.Emulator.fireOn;
import static unnamed.Emulator.page;
import static unnamed.Emulator.pressOn;
import static unnamed.Emulator.staysOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class CareerTest {
	@Test
	public void aNewCareerRaceRecordsAndSavesThePrizeForThePlace() throws IOException {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(0);
		Globals.session.resetCareer(); // no career saved by the other test in this JVM
		fireOn(1);
		fireOn(40);
		fireOn(41);
		fireOn(47);
		fireOn(42);
		Emulator.waitFor("the race", new Emulator.Condition() { public boolean holds() { return Engine.phase == 9; } }, 30000);
		RaceDriver.driveUntil(new Emulator.Condition() { public boolean holds() { return Engine.phase == 8 && Globals.screen.getPageId() == 55; } }, 240000);
		GameSession session = Globals.session;
		int place = session.playerPlace;
		assertEquals(21, session.rankings[place][0]);
		assertEquals(-1, session.bestScores[0][0]);
		fireOn(55);
		page(47);
		int prize = GameSession.prizes[place];
		assertEquals(prize, session.bestScores[0][0]);
		assertEquals(1, session.currentStep);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(SceneCache.readStore(Globals.tocardNames[0])));
		assertEquals(prize, saved.readInt());
		Emulator.stop(midlet);
	}

	/**
	 * Races end here as GameSession ends them (the place in playerPlace, page 55 opened over page
	 * 42); the prizes of the other events come from recordScore, as after their races.
	 */
	@Test
	public void carsOpenByPrizesAndTheLastEventEndsTheCarOrTheCareer() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(0);
		Globals.session.resetCareer(); // no career saved by the other test in this JVM
		GameSession session = Globals.session;
		fireOn(1);
		fireOn(40);
		page(41);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		staysOn(41); // car 1 is locked until car 0 has won 38000
		Emulator.press(Emulator.LEFT);
		fireOn(41);
		fireOn(47);
		endRace(0); // 30000, one of car 0's two events left
		page(47);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		endRace(7); // 0: 30000 of 38000 after both events
		fireOn(54);
		fireOn(41); // not completed: car 0 again
		page(47);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		endRace(1); // 22000 beats 0: 52000
		fireOn(43);
		fireOn(41);
		staysOn(41); // car 0 is completed
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		page(48);

		pressOn(48, Emulator.SOFT_RIGHT);
		pressOn(41, Emulator.SOFT_RIGHT);
		fireOn(1);
		fireOn(45); // continue
		pressOn(41, Emulator.SOFT_RIGHT);
		fireOn(1);
		page(45);
		Emulator.press(Emulator.DOWN);
		fireOn(45);
		fireOn(46); // no
		page(45);
		Emulator.press(Emulator.DOWN);
		fireOn(45);
		page(46);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // yes: the career is erased
		page(40);
		assertEquals(-1, session.bestScores[0][0]);
		assertFalse(SceneCache.storeExists(Globals.tocardNames[0]));

		fireOn(40);
		page(41);
		int[] before = {0, 1, 3, 4}; // the cars that open car 6
		for (int i = 0; i < before.length; i++) {
			winAll(session, before[i], GameSession.levelRules[before[i]][1]);
		}
		winAll(session, 6, 3);
		for (int i = 0; i < 6; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		fireOn(41);
		page(53);
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
		endRace(0); // car 6, the last car, completed
		page(44);
		Emulator.stop(midlet);
	}

	private static void winAll(GameSession session, int car, int events) {
		session.currentLevel = car;
		for (int i = 0; i < events; i++) {
			session.currentStep = i;
			session.recordScore(0);
		}
	}

	private static void endRace(int place) {
		page(42);
		Globals.session.playerPlace = place;
		Globals.screen.showDialog(55);
		fireOn(55);
	}
}
