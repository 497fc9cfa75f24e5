// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


public class Camera extends Node {

	public Camera() {
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}

	Object3D copy() {
		return new Camera().copyFrom(this);
	}
}
