// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


public class World extends Group {

	Background background;
	private Camera activeCamera;

	public World() {
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public void setActiveCamera(Camera camera) {
		this.activeCamera = camera;
	}

	Object3D findReferenced(int userID) {
		Object3D o = super.findReferenced(userID);
		if (o == null) {
			o = find(background, userID);
		}
		return o != null ? o : find(activeCamera, userID);
	}

	/** The copy shares the background and the active camera. */
	Object3D copy() {
		World w = (World) copyChildren(new World());
		w.background = background;
		w.activeCamera = activeCamera;
		return w;
	}
}
