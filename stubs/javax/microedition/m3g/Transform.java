// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


/** 4x4 matrix, row-major: translation at [3], [7], [11]. */
public class Transform {

	final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1.0f : 0.0f;
		}
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void set(Transform transform) {
		set(transform.m);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	/** Gauss-Jordan with partial pivoting. */
	public void invert() {
		double[] a = new double[16];
		double[] r = new double[16];
		for (int i = 0; i < 16; i++) {
			a[i] = m[i];
			r[i] = i % 5 == 0 ? 1.0 : 0.0;
		}
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int i = c + 1; i < 4; i++) {
				if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c])) {
					p = i;
				}
			}
			if (a[p * 4 + c] == 0.0) {
				throw new ArithmeticException("singular transform");
			}
			for (int j = 0; j < 4; j++) {
				double t = a[c * 4 + j]; a[c * 4 + j] = a[p * 4 + j]; a[p * 4 + j] = t;
				t = r[c * 4 + j]; r[c * 4 + j] = r[p * 4 + j]; r[p * 4 + j] = t;
			}
			double d = a[c * 4 + c];
			for (int j = 0; j < 4; j++) {
				a[c * 4 + j] /= d;
				r[c * 4 + j] /= d;
			}
			for (int i = 0; i < 4; i++) {
				double f = a[i * 4 + c];
				if (i != c && f != 0.0) {
					for (int j = 0; j < 4; j++) {
						a[i * 4 + j] -= f * a[c * 4 + j];
						r[i * 4 + j] -= f * r[c * 4 + j];
					}
				}
			}
		}
		for (int i = 0; i < 16; i++) {
			m[i] = (float) r[i];
		}
	}

	/** Replaces each (x, y, z, w) packed in the array by M * (x, y, z, w). */
	public void transform(float[] vectors) {
		for (int k = 0; k + 3 < vectors.length; k += 4) {
			float x = vectors[k], y = vectors[k + 1], z = vectors[k + 2], w = vectors[k + 3];
			for (int i = 0; i < 4; i++) {
				vectors[k + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
			}
		}
	}

	/** this = a * b (either may be this). */
	void mul(Transform a, Transform b) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				r[i * 4 + j] = a.m[i * 4] * b.m[j] + a.m[i * 4 + 1] * b.m[4 + j]
						+ a.m[i * 4 + 2] * b.m[8 + j] + a.m[i * 4 + 3] * b.m[12 + j];
			}
		}
		set(r);
	}
}
