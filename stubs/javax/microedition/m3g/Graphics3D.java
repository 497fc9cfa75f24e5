// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


import javax.microedition.lcdui.Graphics;

/** Draws no geometry: render(World) only clears the viewport to the background colour. */
public class Graphics3D {

	private static Graphics3D instance;

	private Object target;
	private int x, y, width, height;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		this.target = target;
	}

	public void setViewport(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Black without a background. */
	public void render(World world) {
		if (target instanceof Graphics) {
			Graphics g = (Graphics) target;
			int saved = g.getColor();
			g.setColor(world.background == null ? 0 : world.background.color & 0xFFFFFF);
			g.fillRect(x, y, width, height);
			g.setColor(saved);
		}
	}

	public void releaseTarget() {
		target = null;
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void resetLights() {
	}
}
