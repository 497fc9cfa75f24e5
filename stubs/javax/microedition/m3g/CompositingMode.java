// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


/** Settings are not stored. */
public class CompositingMode extends Object3D {

	public CompositingMode() {
	}

	public void setAlphaThreshold(float threshold) {
	}

	public void setDepthOffset(float factor, float units) {
	}
}
