package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class BootTest {
	/** J1: prompt, fade, loading, three logos, title, menu loading, main menu with its music asked for. */
	@Test
	public void bootsToTheMainMenuWithTheChosenSound() throws InterruptedException {
		MIDlet midlet = Emulator.start();
		Watcher watcher = new Watcher();
		watcher.start();
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the title", new Emulator.Condition() { public boolean holds() { return Engine.phase == 7; } }, 60000);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForPage(1);
		Emulator.sleep(300);
		watcher.running = false;
		watcher.join();

		assertEquals(1, Globals.settings[0]);
		assertEquals(1, Globals.settings[1]);
		assertEquals(Arrays.asList(new Integer[] {3, 15, 5, 6, 7, 14, 8}), watcher.phases);
		assertTrue("progress of the mainIds load " + watcher.progress5, watcher.progress5.size() > 2);
		assertTrue("progress of the menuIds load " + watcher.progress14, watcher.progress14.size() > 2);
		assertEquals(Arrays.asList(new Integer[] {0xFFFFFF, 0x357DD2, 0x000000}), watcher.logoColours);
		// The clip cannot sound in MicroEmulator (no AMR player): what is checked is that the menu asked for it.
		assertEquals(2, Globals.audio.state);
		Emulator.stop(midlet);
	}

	/** Samples the phase, the load progress and, in phase 6, the colour behind the logo. */
	private static final class Watcher extends Thread {
		volatile boolean running = true;
		final List phases = new ArrayList();
		final List progress5 = new ArrayList();
		final List progress14 = new ArrayList();
		final List logoColours = new ArrayList();

		public void run() {
			while (running) {
				int phase = Engine.phase;
				add(phases, phase);
				if (phase == 5 || phase == 14) {
					int progress = Engine.sceneCache.getProgress();
					if (progress > 0 && progress < 100) {
						add(phase == 5 ? progress5 : progress14, progress);
					}
				}
				BufferedImage screen = Emulator.screen();
				if (phase == 6 && screen != null) {
					int colour = screen.getRGB(0, 0) & 0xFFFFFF;
					// Phase 6 starts under the last frame of the loading screen (black).
					if (!(logoColours.isEmpty() && colour == 0)) {
						add(logoColours, colour);
					}
				}
				Emulator.sleep(5);
			}
		}

		private static void add(List list, int value) {
			if (list.isEmpty() || ((Integer) list.get(list.size() - 1)).intValue() != value) {
				list.add(Integer.valueOf(value));
			}
		}
	}
}
