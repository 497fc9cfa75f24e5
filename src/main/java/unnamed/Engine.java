package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * GameScene's base: runs the frame loop on its own thread (frame time, one load step of the cache,
 * step, one paint), keeps the held key bits and the screen size, and draws the fade overlay over
 * each painted frame.
 */
public abstract class Engine extends Canvas implements Runnable {

	private static final int FRAME_MS = 66;

	public static SceneCache sceneCache;
	public static Random random;
	public static int phase;
	public static int pauseState;
	/**
	 * Held key bits: 0x1 up/2, 0x2 down/8, 0x4 left/4, 0x8 right/6, 0x10 fire/5, 0x20 key 0 (kept
	 * until Driver clears it), 0x100 left soft key, 0x200 right soft key.
	 */
	public static int keys;
	public static int keyCode;
	public static int keyDown;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean needsRedraw;
	public static boolean flushPending;

	private static float frameTime;
	private static int fadeLeft;
	private static int fadeTotal;
	private static int fadeColour;
	private static boolean fadeOut;
	private static boolean covered;
	private int[] fadeRgb;

	private MIDlet app;
	private Thread thread;
	private volatile boolean running;
	private boolean disposed;

	public Engine() {
		setFullScreenMode(true);
	}

	public abstract void step();

	public abstract void quit();

	public abstract void requestPause();

	public abstract void paintScene(Graphics g);

	public final void attach(MIDlet midlet) {
		app = midlet;
	}

	public final void start() {
		sceneCache = new SceneCache();
		sceneCache.init();
		random = new Random();
		phase = 0;
		pauseState = 0;
		keys = 0;
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		boolean sized = false;
		long last = System.currentTimeMillis();
		while(running) {
			long now = System.currentTimeMillis();
			frameTime = (now - last) / 1000.0f;
			if(frameTime > 0.2f) {
				frameTime = 0.2f;
			}
			last = now;
			if(!sized) {
				screenWidth = getWidth();
				screenHeight = getHeight();
				sized = true;
			}
			sceneCache.advanceLoad();
			int stepped = phase;
			step();
			if(!running) {
				break;
			}
			// Phase 1 is stepped once (audio stopped, saves written), then the game quits.
			if(stepped == 1) {
				running = false;
				quit();
				break;
			}
			if(needsRedraw) {
				repaint();
				serviceRepaints();
			}
			if(fadeLeft > 0 && --fadeLeft == 0 && fadeOut) {
				covered = true;
			}
			long wait = FRAME_MS - (System.currentTimeMillis() - now);
			if(wait > 0) {
				try {
					Thread.sleep(wait);
				} catch(InterruptedException e) {
				}
			}
		}
	}

	public final void dispose() {
		if(disposed) {
			return;
		}
		disposed = true;
		running = false;
		destroy();
	}

	public void destroy() {
		sceneCache.dispose();
		keys = 0;
	}

	/**
	 * Stops the loop and, unless called on the loop thread, waits for it to end (at most about 2 s,
	 * as the loop may be waiting in serviceRepaints for the calling thread).
	 */
	public final void stopLoop() {
		running = false;
		if(thread != null && Thread.currentThread() != thread) {
			for(int i = 0; i < 100 && thread.isAlive(); i++) {
				try {
					Thread.sleep(20);
				} catch(InterruptedException e) {
				}
			}
		}
	}

	public final int getCanvasHeight() {
		return screenHeight;
	}

	public static float getFrameTime() {
		return frameTime;
	}

	public static void setDirty(boolean dirty) {
		needsRedraw = dirty;
	}

	/**
	 * True while a fade runs.
	 */
	public static boolean isFading() {
		return fadeLeft > 0;
	}

	/**
	 * Fades in from the colour over the given frames.
	 */
	public static void startFadeIn(int frames, int colour) {
		fadeTotal = fadeLeft = frames;
		fadeColour = colour;
		fadeOut = false;
		covered = false;
	}

	/**
	 * Fades out to the colour over the given frames; the screen stays covered until the next
	 * startFadeIn.
	 */
	public static void startFadeOut(int frames, int colour) {
		fadeTotal = fadeLeft = frames;
		fadeColour = colour;
		fadeOut = true;
		covered = false;
	}

	public final void paint(Graphics g) {
		if(!needsRedraw) {
			return;
		}
		paintScene(g);
		// The key-down edge is read while painting; paint and the key events share the event
		// thread, so a key pressed during a frame is seen by the next paint.
		keyDown = 0;
		int alpha;
		if(covered) {
			alpha = 255;
		} else if(fadeLeft <= 0) {
			return;
		} else if(fadeOut) {
			alpha = 255 * (fadeTotal - fadeLeft) / fadeTotal;
		} else {
			alpha = 255 * fadeLeft / fadeTotal;
		}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight);
		if(alpha >= 255) {
			g.setColor(fadeColour);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else if(alpha > 0) {
			// A translucent image band drawn down the screen (drawRGB with alpha does not blend in
			// MicroEmulator).
			if(fadeRgb == null) {
				fadeRgb = new int[screenWidth * 8];
			}
			int argb = (alpha << 24) | (fadeColour & 0xFFFFFF);
			for(int i = 0; i < fadeRgb.length; i++) {
				fadeRgb[i] = argb;
			}
			Image band = Image.createRGBImage(fadeRgb, screenWidth, 8, true);
			for(int y = 0; y < screenHeight; y += 8) {
				g.drawImage(band, 0, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	protected final void keyPressed(int code) {
		keyCode = code;
		keyDown = 1;
		keys |= keyBit(code);
	}

	protected final void keyReleased(int code) {
		keys &= ~(keyBit(code) & ~0x20);
	}

	protected void hideNotify() {
		// requestPause uses the audio player, which exists only once initGame has run.
		if(GameScene.initialized) {
			requestPause();
		}
	}

	private int keyBit(int code) {
		// Raw digits first: getGameAction maps some digit keys to game actions.
		switch(code) {
		case KEY_NUM2:
			return 0x1;
		case KEY_NUM8:
			return 0x2;
		case KEY_NUM4:
			return 0x4;
		case KEY_NUM6:
			return 0x8;
		case KEY_NUM5:
			return 0x10;
		case KEY_NUM0:
			return 0x20;
		case -6:
			return 0x100;
		case -7:
			return 0x200;
		}
		if(code >= KEY_NUM0 && code <= KEY_NUM9) {
			return 0;
		}
		switch(getGameAction(code)) {
		case UP:
			return 0x1;
		case DOWN:
			return 0x2;
		case LEFT:
			return 0x4;
		case RIGHT:
			return 0x8;
		case FIRE:
			return 0x10;
		}
		return 0;
	}
}
