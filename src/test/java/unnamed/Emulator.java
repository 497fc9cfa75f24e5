package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: starts the MIDlet ToCARD3.ToCARD3_2 in MicroEmulator headless, in this process, as
 * org.microemu.app.Headless does, on the 176x208 device; sends keys as a user would. The record
 * stores live in memory for the whole JVM, so a second start reads what the first stored.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static final MemoryRecordStoreManager records = new MemoryRecordStoreManager();

	static MIDlet start() {
		Engine.phase = 0;
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		List params = new ArrayList();
		String[] args = {"--resizableDevice", "176", "208", "--appclassloader", "system", "ToCARD3.ToCARD3_2"};
		for (int i = 0; i < args.length; i++) {
			params.add(args[i]);
		}
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.setRecordStoreManager(records);
		common.initMIDlet(true);
		waitFor("the game loop", new Condition() { public boolean holds() { return Engine.phase >= 3; } }, 10000);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Pressed for two frames, then released for two, so the menus see one key-down edge. */
	static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		sleep(150);
		display.keyReleased(keyCode);
		sleep(150);
	}

	static void hold(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** Answers the sound prompt (0 off, 1 on) and waits for the main menu, page 1 in phase 8. */
	static void bootToMenu(int sound) {
		if (sound == 0) {
			press(DOWN);
		}
		press(FIRE);
		waitFor("the title", new Condition() { public boolean holds() { return Engine.phase == 7; } }, 60000);
		press(FIRE);
		waitForPage(1);
	}

	static void waitForPage(final int page) {
		waitFor("page " + page, new Condition() { public boolean holds() { return Engine.phase == 8 && Globals.screen.getPageId() == page; } }, 30000);
	}

	/** Waits for the fade that opens a screen to end, as a user would before pressing keys. */
	static void waitForFade() {
		sleep(200);
		waitFor("the end of the fade", new Condition() { public boolean holds() { return !Engine.isFading(); } }, 5000);
	}

	/** Waits for the page and one menu frame, so the menus' key edge starts from released keys. */
	static void page(int page) {
		Emulator.waitForPage(page);
		Emulator.sleep(150);
	}

	static void fireOn(int page) {
		pressOn(page, Emulator.FIRE);
	}

	static void pressOn(int page, int key) {
		page(page);
		Emulator.press(key);
	}

	static void staysOn(int page) {
		Emulator.sleep(300);
		assertEquals(8, Engine.phase);
		assertEquals(page, Globals.screen.getPageId());
	}

	static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (phase " + Engine.phase + ")");
			}
			sleep(20);
		}
	}

	static void stop(MIDlet midlet) {
		try {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The device screen as last painted (null before the first paint). */
	static BufferedImage screen() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return image == null ? null : (BufferedImage) image.getImage();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds();
	}
}
