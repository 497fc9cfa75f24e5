package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootsToTheMainMenuWithTheChosenSound() {
		MIDlet midlet = Emulator.start();
		Emulator.bootToMenu(1);
		assertEquals(1, Globals.thresholds[0]);
		assertEquals(1, Globals.thresholds[1]);
		Emulator.stop(midlet);
	}
}
