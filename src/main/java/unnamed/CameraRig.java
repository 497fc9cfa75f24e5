/*
 * Wraps an M3G Camera in a Group whose Transform places it. init must run before any other method
 * and sets a perspective with near plane 1 and far plane 1200, which setFar later replaces. lookAt
 * turns eye and focus positions into that transform, and release nulls the objects.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public class CameraRig {

	public Transform transform;
	private float[] matrix;
	public Camera camera;
	public Group root;
	private Vector3 side;
	private Vector3 forward;
	private Vector3 up;
	private float far;
	private float aspect;
	private float fovy;

	public final void setFar(float far) {
		this.far = far;
		camera.setPerspective(fovy, aspect, 1.0f, this.far);
	}

	public void init(float aspect, float fovy) {
		transform = new Transform();
		matrix = new float[16];
		camera = new Camera();
		root = new Group();
		new Vector3();
		new Vector3();
		side = new Vector3();
		forward = new Vector3();
		up = new Vector3();
		far = 1200.0f;
		this.fovy = fovy;
		this.aspect = aspect;
		this.camera.setPerspective(this.fovy, this.aspect, 1.0f, far);
		root.setTransform(transform);
		root.addChild(camera);
	}

	public void release() {
		root = null;
		up = null;
		forward = null;
		side = null;
		camera = null;
		matrix = null;
		transform = null;
	}

	public void update() {}

	public final void setMatrix(float[] m) {
		transform.set(m);
		root.setTransform(transform);
	}

	public final void lookAt(Vector3 lookPos, Vector3 focusPos, Vector3 vup, Vector3 centre) {
		// forward points from focus to eye, since an M3G camera looks down its local negative Z;
		// centre receives this unit vector.
		Vector3.differenceTo(forward, lookPos, focusPos);
		forward.normalize();
		centre.set(forward);
		Vector3.crossTo(side, vup, forward);
		side.normalize();
		Vector3.crossTo(up, forward, side);
		float cam[] = matrix;
		// Transform.set reads row-major, so side, up and forward fill columns 0 to 2 and the eye
		// position fills column 3.
		cam[0] = side.x;
		cam[4] = side.y;
		cam[8] = side.z;
		cam[12] = 0;
		cam[1] = up.x;
		cam[5] = up.y;
		cam[9] = up.z;
		cam[13] = 0;
		cam[2] = forward.x;
		cam[6] = forward.y;
		cam[10] = forward.z;
		cam[14] = 0;
		cam[3] = lookPos.x;
		cam[7] = lookPos.y;
		cam[11] = lookPos.z;
		cam[15] = 1;
		setMatrix(cam);
	}
}
