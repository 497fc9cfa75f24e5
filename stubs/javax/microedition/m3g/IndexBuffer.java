// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


public abstract class IndexBuffer extends Object3D {

	IndexBuffer() {
	}
}
