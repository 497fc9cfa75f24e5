package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Iterator;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuPauseQuitTest {
	/** J12: the MIDlet paused in the options shows page 11 with the music paused; continue returns to the options. */
	@Test
	public void pausingInTheMenusShowsThePausePageAndContinues() throws Exception {
		MIDlet midlet = startInTheOptions();
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);

		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		access.startApp();
		Emulator.waitFor("page 11", new Emulator.Condition() { public boolean holds() { return Engine.phase == 11 && Globals.screen.getPageId() == 11; } }, 5000);
		assertEquals(4, Globals.audio.state);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForPage(2);
		assertEquals(2, GameCanvas.selection);
		Emulator.sleep(150);
		assertEquals(2, Globals.audio.state);
		Emulator.stop(midlet);
	}

	/**
	 * J13: the quit dialog over page 1: no returns to page 1 as it was; yes saves and ends the MIDlet;
	 * the next start reads the options back.
	 */
	@Test
	public void quitDialogNoReturnsYesSavesAndTheNextStartReadsTheOptions() {
		MIDlet midlet = startInTheOptions();
		// Options other than the defaults: effects off, detail off.
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		int[] options = (int[]) Globals.settings.clone();
		assertEquals("[0, 1, 0, 1, 0, 2]", Arrays.toString(options));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForPage(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForPage(7);
		// A dialog covers only the top of the page: page 1's right soft key label stays on screen.
		assertTrue(rightSoftKeyLabelShown());
		Emulator.press(Emulator.FIRE);
		Emulator.waitForPage(1);
		assertEquals(2, GameCanvas.selection);

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForPage(7);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		final MIDlet quitting = midlet;
		Emulator.waitFor("the MIDlet destroyed", new Emulator.Condition() { public boolean holds() { return MIDletBridge.getMIDletContext(quitting) == null; } }, 5000);
		Emulator.waitFor("the game loop to end", new Emulator.Condition() { public boolean holds() { return !gameLoopRunning(); } }, 5000);
		assertNull(Globals.session);
		assertTrue(SceneCache.storeExists(Globals.tocardNames[2]));
		assertTrue(SceneCache.storeExists(Globals.tocardNames[3]));

		MIDlet next = Emulator.start();
		assertEquals(Arrays.toString(options), Arrays.toString(Globals.settings));
		Emulator.stop(next);
	}

	private static boolean rightSoftKeyLabelShown() {
		Emulator.sleep(150);
		BufferedImage screen = Emulator.screen();
		int y = GameCanvas.height - 2 - GameCanvas.fonts[0].lineHeight / 2;
		for (int x = GameCanvas.width - 20; x < GameCanvas.width - 2; x++) {
			if ((screen.getRGB(x, y) & 0xFFFFFF) != 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean gameLoopRunning() {
		for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
			StackTraceElement[] stack = (StackTraceElement[]) i.next();
			for (int j = 0; j < stack.length; j++) {
				if (stack[j].getClassName().equals("unnamed.Engine") && stack[j].getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Boots with sound on and opens the options, page 2, from the main menu. */
	private static MIDlet startInTheOptions() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(1);
		Emulator.waitForFade();
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitForPage(2);
		return midlet;
	}
}
