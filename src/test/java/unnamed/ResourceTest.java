package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource layer (issue 2): SceneCache loading the committed pack as Engine drives it, the
 * record stores, and the M3G stand-in's Transform math where the game reads results back. The
 * MIDlet is started once (it gives the device, the record stores and the game objects the load
 * steps use) and its frame loop stopped, so this thread is the only one driving the cache.
 */
public class ResourceTest {
	private static MIDlet midlet;

	@BeforeClass
	public static void startTheGame() {
		midlet = Emulator.start();
		Globals.scene.stopLoop();
	}

	@AfterClass
	public static void stopTheGame() {
		Emulator.stop(midlet);
	}

	/** A cache set up as Engine.start and GameScene.initGame set up theirs, in Engine's place. */
	private static SceneCache newCache() {
		SceneCache cache = new SceneCache();
		cache.init();
		cache.setLoadStep(0, new MeshIndexLoader());
		cache.setLoadStep(1, new RenderFlushTask());
		cache.setBuffered(true, 564863);
		Engine.sceneCache = cache;
		return cache;
	}

	/** One advanceLoad per frame until the cache is idle again; each must succeed. */
	private static void loadToTheEnd(SceneCache cache) {
		assertEquals(6, cache.state);
		int frames = 0;
		while (cache.state != 2) {
			assertTrue("still loading after " + frames + " frames", ++frames <= cache.keys.length);
			assertEquals("advanceLoad in frame " + frames, 0, cache.advanceLoad());
		}
		assertEquals(100, cache.getProgress());
	}

	@Test
	public void theMainListsLoadFromThePackWithTheTypesTheirConsumersUse() {
		SceneCache cache = newCache();
		assertEquals(0, cache.startLoad(GameScene.mainIds));
		loadToTheEnd(cache);
		// tag 1: the splash image (GameScene's phases 5, 13, 14)
		assertTrue(cache.getImage(19366143110183L).getWidth() > 0);
		// tag 11: both fonts' sprites, every glyph frame inside the image (TextRenderer draws them)
		Graphics g = Image.createImage(176, 208).getGraphics();
		for (int f = 0; f < 84; f++) {
			cache.getSprite(26319119742619L).drawGlyph(g, 20, 20, f, 0);
			cache.getSprite(39736601269407L).drawGlyph(g, 20, 20, f, 0);
		}
		// tag 4: the menu music clip (AudioPlayer)
		assertTrue(cache.getBlob(2393120300647662L).length > 0);

		// A race list as the menus start it: track row, shared ids, eight cars (models tag 5,
		// appearances tag 12). Its row's last step loads the track from the row's blobs (tag 4).
		GameSession session = Globals.session;
		session.gameMode = 2;
		session.currentCup = 1;
		session.currentTrack = 0;
		session.chosenCar = 262145;
		session.loadRace();
		loadToTheEnd(cache);
		assertTrue(GameScene.trackLoaded);
		assertTrue(Globals.track.curves[0].length >= 52);
		assertTrue(Globals.track.remainingStrips() > 0);
		long[] row = GameScene.sceneTable[0];
		assertNotNull(cache.getAppearance(row[5]).getTexture(0).getImage());
		int cars = row.length + GameScene.raceIds.length;
		for (int i = 0; i < 8; i++) {
			Group model = cache.copyGroup(cache.keys[cars + 2 * i], 1);
			assertTrue(model.find(2) instanceof Mesh);
			assertNotNull(cache.getAppearance(cache.keys[cars + 2 * i + 1]).getTexture(0));
		}

		// The car preview's row for cup 1 (page 32), drawn from the page's value in the other
		// packing: model from menuCarIds, appearance from appearanceIds by the high 16 bits.
		assertEquals(0, cache.startLoad(GameScene.cupCarIds[1]));
		loadToTheEnd(cache);
		Group preview = GameSession.createCarGroup(262145, 2);
		Appearance paint = ((Mesh) preview.find(2)).getAppearance(0);
		assertSame(cache.getAppearance(Globals.appearanceIds[4]), paint);
		assertNotNull(paint.getMaterial());
	}

	@Test
	public void aKeyMissingFromThePackKeepsTheLoadWaitingOnIt() {
		SceneCache cache = newCache();
		long missing = (100L << 32) | 4242;
		long[] keys = {GameScene.mainIds[0], missing, GameScene.mainIds[1]};
		assertEquals(0, cache.startLoad(keys));
		assertEquals(0, cache.advanceLoad());
		for (int frame = 0; frame < 3; frame++) {
			assertEquals(-1, cache.advanceLoad());
			assertEquals(6, cache.state);
			assertEquals(50, cache.getProgress());
		}
		assertNull(cache.getBlob(GameScene.mainIds[1]));
		assertEquals(-1, cache.startLoad(GameScene.mainIds));
	}

	/** A race row loaded as the menus load it, but with a track key the pack does not hold. */
	@Test
	public void aTrackWhoseBlobIsMissingFailsToLoad() {
		SceneCache cache = newCache();
		long[] row = Arrays.copyOf(GameScene.sceneTable[0], 12);
		assertEquals(0, cache.startLoad(row));
		loadToTheEnd(cache);
		row[0] = (100L << 32) | 4242;
		assertEquals(-1, new TrackMesh().load(row));
	}

	@Test
	public void aRecordRoundTripsThroughItsStore() {
		SceneCache cache = newCache();
		String name = "TOCARD3_TEST";
		SceneCache.deleteStore(name);
		assertFalse(SceneCache.storeExists(name));
		assertNull(SceneCache.readStore(name));

		byte[] first = {1, 2, 3, 4, 5, 6, 7, 8};
		assertTrue(cache.saveStore(name, first));
		assertTrue(SceneCache.storeExists(name));
		assertArrayEquals(first, SceneCache.readStore(name));
		byte[] second = {9, 8, 7};
		assertTrue(cache.saveStore(name, second));
		assertArrayEquals(second, SceneCache.readStore(name));

		assertTrue(SceneCache.deleteStore(name));
		assertFalse(SceneCache.storeExists(name));
		assertNull(SceneCache.readStore(name));
		assertTrue(SceneCache.deleteStore(name));
	}

	/** As the game reads M3G's Transform back: car matrices row-major, RacerAI's car-local view. */
	@Test
	public void transformMathReadBackByTheGame() {
		float[] m = new float[16];
		new Transform().get(m);
		assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, m, 0f);

		// a car at (100, 2, -50) turned 90 degrees about y, set and read back row-major
		Group car = new Group();
		car.translate(100, 2, -50);
		car.postRotate(90, 0, 1, 0);
		Transform pose = new Transform();
		car.getCompositeTransform(pose);
		pose.get(m);
		assertArrayEquals(new float[] {0, 0, 1, 100, 0, 1, 0, 2, -1, 0, 0, -50, 0, 0, 0, 1}, m, 1e-5f);
		Transform copy = new Transform();
		copy.set(m);
		float[] back = new float[16];
		copy.get(back);
		assertArrayEquals(m, back, 0f);

		// another car at (100, 2, -40) lies 10 to its left in its own frame
		copy.invert();
		float[] other = {100, 2, -40, 1};
		copy.transform(other);
		assertArrayEquals(new float[] {-10, 0, 0, 1}, other, 1e-4f);
	}
}
