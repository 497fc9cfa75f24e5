/*
 * Places a Camera3D relative to a target whose pose is read from a shared Matrix4, either a kart's
 * matrix or one given directly. init builds the vectors, attachKart or attachMatrix sets the
 * matrix and picks offsets through applyMode, and each frame update or updateDirection recomputes
 * eye, position and direction and passes them to camera.lookAt. Both also turn the viewing
 * direction into a heading of 0..255 steps.
 */
package unnamed;

public final class CameraController extends Updatable {

    /**
     * Held by reference, so the camera follows the target without copying; m03, m13 and m23 are
     * read as its translation and the negated m02, m12, m22 as the viewing direction.
     */
    private Matrix4 transform;

    private Vector3 eye;
    public Vector3 focus;
    public Vector3 position;
    private Vector3 direction;
    private Vector3 up;

    private float lookOffsetX, lookOffsetY, lookOffsetZ;

    private float positionOffsetX, positionOffsetY, positionOffsetZ;

    private Camera3D camera;

    private KartPhysics kart;

    /**
     * Set to 0 in init; applyMode and both update paths branch on the values 0, 1 and 2.
     */
    private int mode;

    private float rotation;
    private int targetKind;

    public float heading;

    public final void init(Camera3D cam) {
        transform = new Matrix4();

        eye = new Vector3();
        focus = new Vector3();
        position = new Vector3();

        direction = new Vector3();
        up = new Vector3(0.0f, 1.0f, 0.0f);

        this.camera = cam;

        mode = 0;
        heading = 0.0f;
    }

    public final void release() {
        up = null;
        direction = null;
        position = null;
        focus = null;
        eye = null;
        transform = null;
    }

    public final void update() {

        position.x = transform.m03 + positionOffsetX * transform.m02;
        position.y = transform.m13 + positionOffsetY;
        position.z = transform.m23 + positionOffsetZ * transform.m22;

        // focus is built from direction before it is refreshed below, so it uses the direction
        // from the previous call.
        focus.x = transform.m03 + lookOffsetX * direction.x;
        focus.y = transform.m13 + lookOffsetY;
        focus.z = transform.m23 + lookOffsetZ * direction.z;

        direction.x = -transform.m02;
        direction.y = -transform.m12;
        direction.z = -transform.m22;

        eye.x = transform.m03 + lookOffsetX * direction.x;
        eye.y = transform.m13 + lookOffsetY;
        eye.z = transform.m23 + lookOffsetZ * direction.z;

        // For a kart, eye x and z are blended with focus by 0.01 plus a term that grows with kart
        // speed and GameSettings.cameraScale; a plain matrix target uses a fixed 0.9.
        if (targetKind == 0) {
            if (mode == 0) {
                eye.x = Trigonometry.lerp(0.01f + kart.getSpeed() * (GameSettings.cameraScale * 0.05f),
                        focus.x, eye.x);
                eye.z = Trigonometry.lerp(0.01f + kart.getSpeed() * (GameSettings.cameraScale * 0.05f),
                        focus.z, eye.z);
            }
        } else {
            eye.x = Trigonometry.lerp(0.9f, focus.x, eye.x);
            eye.z = Trigonometry.lerp(0.9f, focus.z, eye.z);
        }

        camera.lookAt(eye, position, up, direction);

        if (mode != 2) {
            // wrap the angle into 0..2pi, then scale it to 256 steps per turn
            heading = Trigonometry.atan2(direction.x, direction.z);
            if (heading < 0.0f) {
                // Negative angles get 6.28 added, so -1.57 becomes 4.71, and 4.71 * 40.76 then
                // truncates to 191.
                heading = 3.14f + (heading + 3.14f);
            }
            heading = (int) (heading * 40.76f);
            // rotation keeps the negated step count for getRotation.
            rotation = -heading;
        }
    }

    /**
     * Like update, but takes the direction from the caller instead of the matrix, scales the
     * position offset by it, and applies no blending.
     */
    public final void updateDirection(float dirX, float dirY, float dirZ) {

        position.x = transform.m03 + positionOffsetX * dirX;
        position.y = transform.m13 + positionOffsetY;
        position.z = transform.m23 + positionOffsetZ * dirZ;

        direction.x = -dirX;
        direction.y = -dirY;
        direction.z = -dirZ;

        eye.x = transform.m03 + lookOffsetX * direction.x;
        eye.y = transform.m13 + lookOffsetY;
        eye.z = transform.m23 + lookOffsetZ * direction.z;

        camera.lookAt(eye, position, up, direction);

        if (mode != 2) {
            // wrap the angle into 0..2pi, then scale it to 256 steps per turn
            heading = Trigonometry.atan2(direction.x, direction.z);
            if (heading < 0.0f) {
                heading = 3.14f + (heading + 3.14f);
            }
            heading = (int) (heading * 40.76f);
            rotation = -heading;
        }
    }

    /**
     * Must run after init and before update, since update reads transform and, for a kart target,
     * the kart's speed.
     */
    public final void attachKart(KartPhysics newKart) {
        kart = newKart;
        transform = newKart.matrix;
        targetKind = 0;
        applyMode();
    }

    public final void attachMatrix(Matrix4 newMatrix) {
        transform = newMatrix;
        targetKind = 1;
        applyMode();
    }

    public final int getRotation() {
        return (int) rotation;
    }

    public final void setPositionOffset(float x, float y, float z) {
        positionOffsetX = x;
        positionOffsetY = y;
        positionOffsetZ = z;
    }

    public final void setLookOffset(float x, float y, float z) {
        lookOffsetX = x;
        lookOffsetY = y;
        lookOffsetZ = z;
    }

    private void applyFreeView() {
        setLookOffset(0.0f, 700.0f, 0.0f);
        setPositionOffset(0.0f, 0.0f, 0.0f);
        up.set(1.0f, 0.0f, 0.0f);
    }

    /**
     * With params[18] at 11, the look offset is (51, params[20] + 7, 51) and spread is 7 - 51 /
     * 12.75 = 3, so position sits params[20] + 3 above the target origin.
     */
    private void applyChaseView() {
        if (targetKind == 0) {
            setLookOffset(kart.params[18] + 40.0f, kart.params[20] + 7.0f, kart.params[18] + 40.0f);
            float spread = (kart.params[18] + 40.0f) / 12.75f;
            spread = 7.0f - spread;
            setPositionOffset(0.0f, kart.params[20] + spread, 0.0f);
        }
        up.set(0.0f, 1.0f, 0.0f);
    }

    /**
     * A matrix target has no kart params to scale from, so fixed offsets are used.
     */
    private void applyOverview() {
        if (targetKind == 0) {
            setLookOffset(-kart.params[18], kart.params[20] / 2.0f, -kart.params[18]);
            setPositionOffset(42.0f, kart.params[20] / 2.0f - 1.5f, 42.0f);
        } else {
            setLookOffset(-10.0f, 10.0f, -10.0f);
            setPositionOffset(42.0f, 10.0f, 42.0f);
        }
        up.set(0.0f, 1.0f, 0.0f);
    }

    private void applyMode() {
        switch (mode) {
            case 0:
                applyChaseView();
                break;
            case 1:
                applyFreeView();
                break;
            case 2:
                applyOverview();
                break;
        }
    }
}
