package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class MenuJobsTest {
	/** J2: the carousel over the six items, each item's page (and back), the quit dialog on the right soft key. */
	@Test
	public void mainMenuCarouselOpensEachItemsPage() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(1);
		Emulator.waitForFade();
		// career (fresh: its intro), championship (fresh: its intro), quick race, options, help, about
		int[] pages = {40, 75, 30, 2, 4, 3};
		for (int item = 0; item < pages.length; item++) {
			for (int i = 0; i < item; i++) {
				Emulator.press(Emulator.RIGHT);
			}
			assertEquals(item, GameCanvas.selection);
			Emulator.press(Emulator.FIRE);
			Emulator.waitForPage(pages[item]);
			Emulator.press(Emulator.SOFT_RIGHT);
			Emulator.waitForPage(1);
		}
		// The carousel stops at both ends.
		Emulator.press(Emulator.LEFT);
		assertEquals(0, GameCanvas.selection);
		for (int i = 0; i < pages.length; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		assertEquals(pages.length - 1, GameCanvas.selection);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForPage(7);
		Emulator.stop(midlet);
	}

	/** J3: each option toggles and its label shows the new value; item 3 opens page 6; back returns. */
	@Test
	public void optionsToggleAndTheirLabelsShowTheNewValue() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(0);
		Emulator.waitForFade();
		assertEquals(0, Globals.settings[0]);
		assertEquals(0, Globals.settings[1]);
		// Sound off: no menu music asked for.
		assertEquals(4, Globals.audio.state);
		openItem(3);
		Emulator.waitForPage(2);
		// The placeholder texts of a value pair have the same width; give the new values other widths.
		GameCanvas.texts[106] = text("EFFECTS ON");
		GameCanvas.texts[104] = text("MUSIC ON");
		GameCanvas.texts[335] = text("DETAIL LOW");

		assertEquals(labelWidth(105), drawnLabelWidth(0));
		Emulator.press(Emulator.FIRE);
		assertEquals(1, Globals.settings[0]);
		assertEquals(labelWidth(106), drawnLabelWidth(0));

		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, Globals.settings[1]);
		assertEquals(2, Globals.audio.state);
		assertEquals(labelWidth(104), drawnLabelWidth(1));
		Emulator.press(Emulator.FIRE);
		assertEquals(0, Globals.settings[1]);
		assertEquals(labelWidth(103), drawnLabelWidth(1));

		Emulator.press(Emulator.DOWN);
		assertEquals(labelWidth(336), drawnLabelWidth(2));
		Emulator.press(Emulator.FIRE);
		assertEquals(0, Globals.settings[2]);
		assertEquals(labelWidth(335), drawnLabelWidth(2));

		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForPage(6);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForPage(2);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForPage(1);
		Emulator.stop(midlet);
	}

	/** J4: a help item opens its text (337 + item), the texts of help and about scroll within their length, back returns. */
	@Test
	public void helpAndAboutTextsScrollAndGoBack() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(1);
		Emulator.waitForFade();
		// Placeholder texts fit on one line; give the texts under test twenty lines.
		GameCanvas.texts[339] = text(twentyLines());
		GameCanvas.texts[269] = text(twentyLines());
		int step = GameCanvas.fonts[0].lineHeight + 1;

		openItem(4);
		Emulator.waitForPage(4);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForPage(5);
		Emulator.press(Emulator.UP);
		assertEquals(0, GameCanvas.offsetY);
		// Only the twenty-line text 339 can scroll.
		Emulator.press(Emulator.DOWN);
		assertEquals(-step, GameCanvas.offsetY);
		for (int i = 0; i < 20; i++) {
			Emulator.press(Emulator.DOWN);
		}
		int end = TextRenderer.clipMinY + GameCanvas.offsetY + 20 * step;
		assertTrue("text end at " + end, end <= TextRenderer.clipMaxY && end > TextRenderer.clipMaxY - step);
		int bottom = GameCanvas.offsetY;
		Emulator.press(Emulator.UP);
		assertEquals(bottom + step, GameCanvas.offsetY);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForPage(4);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForPage(1);

		openItem(5);
		Emulator.waitForPage(3);
		assertEquals(0, GameCanvas.offsetY);
		Emulator.press(Emulator.DOWN);
		assertEquals(-step, GameCanvas.offsetY);
		Emulator.press(Emulator.UP);
		assertEquals(0, GameCanvas.offsetY);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForPage(1);
		Emulator.stop(midlet);
	}

	/** J5: 8-6-5-6-2-5 on the about page unlocks every quick-race track; a wrong key starts the code over. */
	@Test
	public void secretCodeOnAboutUnlocksAllQuickRaceTracks() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(1);
		Emulator.waitForFade();
		openItem(5);
		Emulator.waitForPage(3);
		assertTrue(Globals.session.isTrackLocked(0));
		type(new int[] {56, 54, 53, 54, 50, 52});
		assertTrue(Globals.session.isTrackLocked(0));
		type(new int[] {56, 54, 53, 54, 50, 53});
		for (int row = 0; row < GameScreen.MENU_PAGES.length; row++) {
			int[] page = GameScreen.MENU_PAGES[row];
			if (page[0] >= 20 && page[0] <= 27) {
				for (int item = 0; item < page[8]; item++) {
					assertFalse("track " + page[11 + 3 * item], Globals.session.isTrackLocked(page[11 + 3 * item]));
				}
			}
		}
		Emulator.stop(midlet);
	}

	/** From page 1 with the first item selected: moves the carousel to the item and fires. */
	private static void openItem(int item) {
		for (int i = 0; i < item; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
	}

	private static void type(int[] codes) {
		for (int i = 0; i < codes.length; i++) {
			Emulator.press(codes[i]);
		}
	}

	private static ByteBuffer text(String s) {
		byte[] bytes = s.getBytes();
		return new ByteBuffer(bytes, 0, bytes.length);
	}

	private static String twentyLines() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			// 19 characters and a space: one line of the 20-character wrap.
			s.append(i == 0 ? "" : " ").append("ABCDEFGHIJKLMNOPQRS");
		}
		return s.toString();
	}

	private static int labelWidth(int text) {
		return GameCanvas.fonts[0].measure(GameCanvas.texts[text].chars);
	}

	/** Width of the ink across the middle of the option label of the item on page 2 (centred, one per line). */
	private static int drawnLabelWidth(int item) {
		Emulator.sleep(150);
		BufferedImage screen = Emulator.screen();
		int y = GameCanvas.frameHeights[0] + item * GameCanvas.lineHeight(0) + GameCanvas.lineHeight(0) / 2;
		int left = -1, right = -1;
		// Left of x 40 lies the page title.
		for (int x = 40; x < GameCanvas.width - 40; x++) {
			if ((screen.getRGB(x, y) & 0xFFFFFF) != 0) {
				if (left < 0) {
					left = x;
				}
				right = x;
			}
		}
		return left < 0 ? 0 : right - left + 1;
	}
}
