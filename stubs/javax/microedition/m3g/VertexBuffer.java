// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


/** Vertex data is not stored. */
public class VertexBuffer extends Object3D {

	public VertexBuffer() {
	}

	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
	}
}
