package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The modes' rules (issue 3) on GameSession: the career prize and the next car, the cups of the
 * championship, and the records saved and read back at the next start. Each test starts the
 * MIDlet (no further than its sound prompt: GameSession and the record stores exist then) and
 * stops its frame loop, so only this thread calls the session.
 */
public class SessionRulesTest {

	private static MIDlet start() {
		MIDlet midlet = Emulator.start();
		Globals.scene.stopLoop();
		return midlet;
	}

	@Test
	public void theCareerPrizeIsKeptPerEventAndItsStarsOpenTheNextCar() throws IOException {
		MIDlet midlet = start();
		GameSession s = Globals.session;
		s.gameMode = 0;
		s.resetCareer();
		s.currentLevel = 0;
		assertFalse("car 0 open", s.isLocked(0));
		assertFalse("car 0 not completed", s.isCompleted(0));
		assertTrue("car 1 locked", s.isLocked(1));

		// Car 0 has two events and needs 38000: 1st place gives 30000, 4th 18000.
		s.currentStep = 0;
		assertFalse(s.recordScore(0));
		assertEquals(30000, s.bestScores[0][0]);
		assertEquals(1, s.currentStep);
		assertTrue(s.isLocked(1));
		assertTrue("both events raced", s.recordScore(3));
		assertEquals(18000, s.bestScores[0][1]);
		assertEquals(1, s.currentStep);
		assertTrue(s.hasEnoughStars(0));
		assertFalse(s.isLastLevel());
		assertTrue("car 0 completed", s.isCompleted(0));
		assertFalse("car 1 open", s.isLocked(1));
		assertFalse("car 2 open", s.isLocked(2));
		assertTrue("car 3 needs car 1 or 2", s.isLocked(3));
		// A worse place keeps the best prize of the event.
		s.currentStep = 0;
		s.recordScore(5);
		assertEquals(30000, s.bestScores[0][0]);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(SceneCache.readStore(Globals.tocardNames[0])));
		assertEquals(30000, saved.readInt());
		assertEquals(18000, saved.readInt());

		// Two 6th places complete the events without the stars: the car is failed.
		s.resetCareer();
		s.currentLevel = 0;
		s.currentStep = 0;
		assertFalse(s.recordScore(5));
		assertTrue(s.recordScore(5));
		assertFalse(s.hasEnoughStars(0));
		assertTrue(s.isLocked(1));
		Emulator.stop(midlet);
	}

	@Test
	public void cupsOpenInTurnAndTheLastOneEndsTheChampionship() throws IOException {
		MIDlet midlet = start();
		GameSession s = Globals.session;
		s.gameMode = 1;
		s.resetChampionship();
		assertFalse("cup 0 open", s.isLocked(0));
		assertTrue("cup 1 locked", s.isLocked(1));
		s.selectCup(0);
		assertEquals(GameSession.cupTracks[0][0], s.currentTrack);
		for (int race = 1; race < GameSession.cupTracks[0].length; race++) {
			assertFalse("cup 0 goes on", s.isCompleted(0));
			s.advanceRace();
			assertEquals(GameSession.cupTracks[0][race], s.currentTrack);
		}
		assertTrue("cup 0 over after its last race", s.isCompleted(0));

		// Level on points the player qualifies: the next cup opens with the points cleared.
		assertTrue(s.playerLeads());
		assertTrue(s.advanceCup());
		assertEquals(1, s.currentStage);
		assertEquals(0, s.currentIndex);
		assertFalse("cup 1 open", s.isLocked(1));
		assertTrue("cup 0 completed", s.isCompleted(0));
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(SceneCache.readStore(Globals.tocardNames[1])));
		saved.skipBytes(64);
		assertEquals(1, saved.readInt());
		assertEquals(0, saved.readInt());

		// After the eighth cup the championship is complete and stays on it.
		for (int cup = 2; cup < 8; cup++) {
			assertTrue(s.advanceCup());
		}
		assertFalse(s.advanceCup());
		assertEquals(7, s.currentStage);

		// Past the last race of a cup the next cup begins at its first race.
		s.currentStage = 0;
		s.currentIndex = GameSession.cupTracks[0].length - 1;
		s.advanceRace();
		assertEquals(1, s.currentStage);
		assertEquals(GameSession.cupTracks[1][0], s.currentTrack);
		Emulator.stop(midlet);
	}

	@Test
	public void recordsSavedAtExitAreReadAtTheNextStart() {
		MIDlet midlet = start();
		for (int i = 0; i < 4; i++) {
			SceneCache.deleteStore(Globals.tocardNames[i]);
		}
		Emulator.stop(midlet);

		// Nothing saved: the defaults.
		midlet = start();
		GameSession s = Globals.session;
		assertArrayEquals(new int[] {0, 0, 1, 1, 0, 2}, Globals.settings);
		assertEquals(1 << 7 | 1 << 9 | 1 << 14, s.trackFlags);
		for (int level = 0; level < 7; level++) {
			assertArrayEquals(new int[] {-1, -1, -1, -1}, s.bestScores[level]);
		}
		assertFalse(s.isUnlocked(0));
		assertFalse(s.isUnlocked(1));

		// A career prize, a championship race on, all tracks open, two options changed; the exit
		// saves.
		s.gameMode = 0;
		s.currentLevel = 0;
		s.currentStep = 0;
		s.recordScore(1);
		s.gameMode = 1;
		s.selectCup(0);
		s.advanceRace();
		s.unlockAllTracks();
		Globals.screen.handleCommand(-19);
		Globals.screen.handleCommand(-22);
		s.saveAll();
		Emulator.stop(midlet);

		midlet = start();
		s = Globals.session;
		assertArrayEquals(new int[] {1, 0, 0, 1, 0, 2}, Globals.settings);
		assertEquals(-1, s.trackFlags);
		assertArrayEquals(new int[] {22000, -1, -1, -1}, s.bestScores[0]);
		assertEquals(0, s.currentLevel);
		assertEquals(1, s.currentStep);
		assertEquals(0, s.currentStage);
		assertEquals(1, s.currentIndex);
		assertArrayEquals(new int[] {22, 23, 24, 25, 26, 27, 28, 21}, s.savedNameIds);
		assertTrue(s.isUnlocked(0));
		assertTrue(s.isUnlocked(1));
		// Continuing the championship goes on at its next race.
		s.gameMode = 1;
		s.restoreState();
		assertEquals(GameSession.cupTracks[0][1], s.currentTrack);

		// A cut best-score record falls back to its defaults; the other records are still read.
		Emulator.stop(midlet);
		Engine.sceneCache.saveStore(Globals.tocardNames[0], new byte[6]);
		midlet = start();
		s = Globals.session;
		assertArrayEquals(new int[] {-1, -1, -1, -1}, s.bestScores[0]);
		assertArrayEquals(new int[] {1, 0, 0, 1, 0, 2}, Globals.settings);
		assertEquals(-1, s.trackFlags);
		assertEquals(1, s.currentIndex);
		for (int i = 0; i < 4; i++) {
			SceneCache.deleteStore(Globals.tocardNames[i]);
		}
		Emulator.stop(midlet);
	}
}
