// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


public class Light extends Node {

	public static final int AMBIENT = 128;
	public static final int DIRECTIONAL = 129;
	public static final int SPOT = 131;

	private int mode = DIRECTIONAL;
	private float intensity = 1.0f;

	public Light() {
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	public float getIntensity() {
		return intensity;
	}

	public void setSpotAngle(float angle) {
	}

	public void setSpotExponent(float exponent) {
	}

	Object3D copy() {
		Light l = (Light) new Light().copyFrom(this);
		l.mode = mode;
		l.intensity = intensity;
		return l;
	}
}
