// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


/** One submesh only. */
public class Mesh extends Node {

	private final VertexBuffer vertices;
	private final IndexBuffer submesh;
	private final Appearance[] appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this.vertices = vertices;
		this.submesh = submesh;
		this.appearances = new Appearance[] { appearance };
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	Object3D findReferenced(int userID) {
		return find(appearances[0], userID);
	}

	/** The copy has its own appearance slot, holding the same Appearance. */
	Object3D copy() {
		return new Mesh(vertices, submesh, appearances[0]).copyFrom(this);
	}
}
