package unnamed;

public final class Projector {
	public Vector3 axis;
	public float projection;

	public Projector() {
		axis = new Vector3();
		new Vector3();
		new Vector3();
	}

	/**
	 * Stores the dot product and the axis. projection is a true length along axis only when normal
	 * has unit length.
	 */
	public final void project(Vector3 point, Vector3 normal) {
		projection = Vector3.dot(normal, point);
		axis.set(normal);
	}
}
