/*
 * Wraps the M3G Graphics3D singleton: init stores it with a viewport size in static fields, render
 * binds a Graphics target, draws a scene root and releases the target, and release clears camera
 * and lights before dropping it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class Renderer {

	public static int bindFlags;
	private static int viewportWidth;              
	private static int viewportHeight;
	public Graphics3D graphics3D;
	
	public final void init(int width, int height) {
		this.graphics3D = Graphics3D.getInstance();
		Renderer.viewportWidth = width;
		Renderer.viewportHeight = height;
	}
	
	public final void release() {
		this.graphics3D.setCamera(null, null);
		this.graphics3D.resetLights();
		this.graphics3D = null;
	}
	
	/**
	 * Run by the track row's NEXT_ID load step: loads the track so phase 13 can build its strips.
	 */
	public final void loadTrack() {
		Globals.session.loadTrack();
	}
	
	public final void render(Graphics graphics, SceneRoot root) {
		this.graphics3D.bindTarget(graphics, true, Renderer.bindFlags);
		this.graphics3D.setViewport(0, 0, Renderer.viewportWidth, Renderer.viewportHeight);
		
		try {
			// Render errors are discarded; the finally block still releases the target, since
			// Graphics3D refuses a new bindTarget while one is bound.
			this.graphics3D.render(root);
		}
		catch(Exception e) 
		{
		}
		finally {
			this.graphics3D.releaseTarget();
		}

	}
}
