package unnamed;

import static unnamed.Emulator.fireOn;
import static unnamed.Emulator.page;
import static unnamed.Emulator.pressOn;
import static unnamed.Emulator.staysOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ChampionshipTest {
	@Test
	public void aNewChampionshipRaceAddsPointsAndTheCupContinuesAfterARestart() throws IOException {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(0);
		GameSession session = Globals.session;
		session.resetChampionship(); // no championship saved by the other test in this JVM
		page(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		fireOn(75);
		fireOn(30);
		fireOn(31);
		fireOn(71);
		fireOn(72);
		Emulator.waitFor("the race", new Emulator.Condition() { public boolean holds() { return Engine.phase == 9; } }, 30000);
		RaceDriver.driveUntil(new Emulator.Condition() { public boolean holds() { return Engine.phase == 8 && Globals.screen.getPageId() == 79; } }, 240000);
		int place = session.playerPlace;
		assertEquals(21, session.rankings[place][0]);
		int points = GameSession.pointValues[place];
		assertEquals(points, session.cupPoints[7]);
		int sum = 0;
		for (int i = 0; i < 8; i++) {
			sum += session.cupPoints[i];
		}
		assertEquals(30 + 20 + 15 + 10 + 6 + 4 + 2 + 1, sum);
		fireOn(79);
		page(71); // the cup's second race follows
		assertEquals(1, session.currentIndex);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(SceneCache.readStore(Globals.tocardNames[1])));
		saved.skip(15 * 4);
		assertEquals(points, saved.readInt());
		assertEquals(0, saved.readInt());
		assertEquals(1, saved.readInt());
		assertTrue(SceneCache.storeExists(Globals.tocardNames[2]));
		Emulator.stop(midlet);

		midlet = Emulator.start();
		Emulator.bootToMenu(0);
		session = Globals.session;
		page(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		fireOn(77); // continue
		fireOn(31);
		fireOn(71);
		page(72);
		assertEquals(0, session.currentStage);
		assertEquals(1, session.currentIndex);
		assertEquals(GameSession.cupTracks[0][1], session.currentTrack);
		assertEquals(points, session.cupPoints[7]);
		Emulator.stop(midlet);
	}

	/**
	 * The cup's last race is raced; the standings before it, and the cup ends that follow it, are
	 * set through advanceRace/advanceCup (as the races before them leave it) and the points.
	 */
	@Test
	public void theCupEndsWonFailedOrComplete() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(0);
		GameSession session = Globals.session;
		session.resetChampionship();
		page(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		fireOn(75);
		page(30);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		staysOn(30); // cup 1 is locked
		Emulator.press(Emulator.LEFT);
		fireOn(30);
		fireOn(31);
		page(71);
		lastRaceOfTheCup(session);
		session.cupPoints[0] = 200; // more than the player can reach in the last race
		fireOn(71);
		fireOn(72);
		Emulator.waitFor("the race", new Emulator.Condition() { public boolean holds() { return Engine.phase == 9; } }, 30000);
		RaceDriver.driveUntil(new Emulator.Condition() { public boolean holds() { return Engine.phase == 8 && Globals.screen.getPageId() == 79; } }, 240000);
		fireOn(79);
		fireOn(76);
		page(74); // failed
		draws();
		fireOn(74);
		page(30);
		draws();
		fireOn(30); // cup 0 again, from its first race
		page(31);
		assertEquals(0, session.currentIndex);
		assertEquals(0, session.cupPoints[0]);

		fireOn(31);
		page(71);
		lastRaceOfTheCup(session);
		session.cupPoints[7] = 200;
		endRace();
		page(73); // won: cup 1 opens
		draws();
		assertEquals(1, session.currentStage);
		assertEquals(0, session.currentIndex);
		fireOn(73);
		page(30);
		Emulator.press(Emulator.FIRE);
		staysOn(30); // cup 0 is done
		Emulator.press(Emulator.RIGHT);
		fireOn(30);
		page(32);

		pressOn(32, Emulator.SOFT_RIGHT);
		page(30);
		while (session.currentStage < 7) {
			session.advanceCup();
		}
		for (int i = 0; i < 7; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		fireOn(30);
		fireOn(38);
		page(71);
		lastRaceOfTheCup(session);
		session.cupPoints[7] = 200;
		endRace();
		page(80); // the last cup won: complete
		fireOn(80);
		page(1);
		Emulator.stop(midlet);
	}

	private static void lastRaceOfTheCup(GameSession session) {
		while (session.currentIndex < GameSession.cupTracks[session.currentStage].length - 1) {
			session.advanceRace();
		}
	}

	/** Ends the race as GameSession does (page 79 opened) and leaves pages 79 and 76. */
	private static void endRace() {
		Globals.screen.showDialog(79);
		fireOn(79);
		fireOn(76);
	}

	/** Paints the page shown, as the display does; fails where its pictures are not loaded. */
	private static void draws() {
		Globals.screen.drawOverlay(Image.createImage(176, 208).getGraphics());
	}
}
