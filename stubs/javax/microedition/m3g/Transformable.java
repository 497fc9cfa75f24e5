// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


/** Composite transform C = T * R * S * M; S is never set here, so it stays identity. */
public abstract class Transformable extends Object3D {

	private float tx, ty, tz;
	private final Transform rotation = new Transform();
	private final Transform matrix = new Transform();

	Transformable() {
	}

	public void translate(float tx, float ty, float tz) {
		this.tx += tx;
		this.ty += ty;
		this.tz += tz;
	}

	/** R = R * rotation of angle degrees about (ax, ay, az). */
	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0.0f) {
			return;
		}
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0.0f) {
			throw new IllegalArgumentException("zero rotation axis");
		}
		float x = ax / len, y = ay / len, z = az / len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0f - c;
		Transform r = new Transform();
		r.set(new float[] {
				c + x * x * t, x * y * t - z * s, x * z * t + y * s, 0,
				y * x * t + z * s, c + y * y * t, y * z * t - x * s, 0,
				z * x * t - y * s, z * y * t + x * s, c + z * z * t, 0,
				0, 0, 0, 1 });
		rotation.mul(rotation, r);
	}

	public void getCompositeTransform(Transform transform) {
		transform.mul(rotation, matrix);
		float[] m = transform.m;
		for (int j = 0; j < 4; j++) {
			m[j] += tx * m[12 + j];
			m[4 + j] += ty * m[12 + j];
			m[8 + j] += tz * m[12 + j];
		}
	}

	/** A null transform means identity. */
	public void setTransform(Transform transform) {
		if (transform == null) {
			matrix.setIdentity();
		} else {
			matrix.set(transform);
		}
	}

	/** Copies the user ID and the transform components of src into this; returns this. */
	Transformable copyFrom(Transformable src) {
		userID = src.userID;
		tx = src.tx;
		ty = src.ty;
		tz = src.tz;
		rotation.set(src.rotation);
		matrix.set(src.matrix);
		return this;
	}
}
