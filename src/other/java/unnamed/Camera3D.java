/*
 * Builds a MascotCapsule view transform and projection for a FigureLayout from float eye, target
 * and up vectors. lookAt scales its inputs by Input.scale, converts them to fixed point, forms an
 * orthonormal camera basis and writes the combined rotation and translation into viewTrans, the
 * AffineTrans handed to the layout in the constructor. setProjection stores the field of view and
 * far distance, and setFarClip later reuses that field of view.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class Camera3D extends SceneNode {

    private Vector3D eye;
    private Vector3D target;
    private Vector3D up;
    private Vector3D side;

    private AffineTrans rotation;
    private AffineTrans translation;
    private AffineTrans viewTrans;

    public FigureLayout layout;

    private Vector3 viewPose;
    private float farClip;
    private float nearClip;
    private float fovY;
    public Vector3 position;
    
    public Camera3D() {
        this.position = new Vector3();
        new Vector3();
        this.viewPose = new Vector3();
        new Vector3();
        this.eye = new Vector3D();
        this.target = new Vector3D();
        this.up = new Vector3D();
        this.layout = new FigureLayout();
        new Matrix4(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f);
        new Matrix4();
        new Matrix4();
        // viewTrans is attached to the layout here, once; lookAt rewrites the entries of this same
        // object and never replaces it.
        this.viewTrans = new AffineTrans();
        this.layout.setAffineTrans(this.viewTrans);
        this.rotation = new AffineTrans();
        this.translation = new AffineTrans();
        this.side = new Vector3D();
    }

    public final void setPerspective(final float fov, final float near, final float far) {
        // fov is in degrees and becomes a share of 4096 per full turn: 60 gives 60 / 360 * 4096 =
        // 682.67, truncated to 682.
        this.layout.setPerspective(FixedPoint.toFixed(near), FixedPoint.toFixed(far), (int) (fov / 360.0f * 4096.0f));
    }
    
    public final void setParallel(final float n, final float aspect) {
        // Width is aspect * n and height is n; n = 10 and aspect = 1.5 give 15 by 10 before the
        // fixed-point conversion.
        this.layout.setParallelSize(FixedPoint.toFixed(aspect * n), FixedPoint.toFixed(n));
    }
    
    /**
     * The near value passed on is always 1.0, as in setProjection. fovY is 0 until setProjection
     * runs, so calling this first sends an angle of 0.
     */
    public final void setFarClip(final float far) {
        this.farClip = far;
        this.setPerspective(this.fovY, 1.0f, this.farClip);
    }
    
    public void setProjection(final float near, final float fov, final float far) {
        this.farClip = far;
        this.fovY = fov;
        this.nearClip = near;
        this.setPerspective(this.fovY, 1.0f, this.farClip);
    }
    
    /**
     * Afterwards lookAt and setPosition dereference these null fields and throw
     * NullPointerException.
     */
    @Override
    public void release() {
        this.viewPose = null;
        this.position = null;
    }
    
    public void reset() {
    }
    
    public final void lookAt(final Vector3 eye, final Vector3 target, final Vector3 up, final Vector3 out_viewPose) {
        // viewPose is the normalized eye-minus-target direction, pointing from the target back to
        // the camera. It is copied out only when out_viewPose is non-null.
        Vector3.subtractInto(this.viewPose, eye, target);
        this.viewPose.normalize();
        if (out_viewPose != null) {
            out_viewPose.set(this.viewPose);
        }
        this.position.set(eye);
        this.eye.set(FixedPoint.toFixed(Input.scale * eye.x), FixedPoint.toFixed(Input.scale * eye.y), FixedPoint.toFixed(Input.scale * eye.z));
        this.target.set(FixedPoint.toFixed(Input.scale * target.x), FixedPoint.toFixed(Input.scale * target.y), FixedPoint.toFixed(Input.scale * target.z));
        this.up.set(FixedPoint.toFixed(Input.scale * up.x), FixedPoint.toFixed(Input.scale * up.y), FixedPoint.toFixed(Input.scale * up.z));
        // target is turned into the forward vector from eye to target and made unit length in
        // fixed point.
        this.target.set(this.target.x - this.eye.x, this.target.y - this.eye.y, this.target.z - this.eye.z);
        this.target.unit();
        // side = forward × up and then up = side × forward rebuild an orthogonal basis, so a
        // slanted up vector is corrected. An up vector parallel to the view direction gives a zero
        // side vector.
        this.side.set(this.target);
        this.side.outerProduct(this.up);
        this.side.unit();
        this.up.set(this.side);
        this.up.outerProduct(this.target);
        this.up.unit();
        // Rows side, up and -forward make the camera look down its negative z axis.
        this.rotation.setIdentity();
        this.rotation.m00 = this.side.x;
        this.rotation.m01 = this.side.y;
        this.rotation.m02 = this.side.z;
        this.rotation.m03 = 0;
        this.rotation.m10 = this.up.x;
        this.rotation.m11 = this.up.y;
        this.rotation.m12 = this.up.z;
        this.rotation.m13 = 0;
        this.rotation.m20 = -this.target.x;
        this.rotation.m21 = -this.target.y;
        this.rotation.m22 = -this.target.z;
        this.rotation.m23 = 0;
        // rotation × translation shifts points by -eye first and then rotates them, so the eye
        // lands at the origin.
        this.translation.setIdentity();
        this.translation.m03 = -this.eye.x;
        this.translation.m13 = -this.eye.y;
        this.translation.m23 = -this.eye.z;
        this.rotation.mul(this.translation);
        // Negating m11 and m22 of the identity flips y and z, applied after the look-at transform
        // multiplied on its right.
        this.viewTrans.setIdentity();
        this.viewTrans.m11 = -this.viewTrans.m11;
        this.viewTrans.m22 = -this.viewTrans.m22;
        this.viewTrans.mul(this.rotation);
    }
    
    public final void setPosition(final float x, final float y, final float z) {
        this.position.set(Input.scale * x, Input.scale * y, Input.scale * z);
    }

    /**
     * The camera does no per-frame work and keeps no parent link; its pose changes only through
     * lookAt.
     */
    @Override
    public final void update() {
    }

    @Override
    public final void setParent(SceneNode parent) {
    }
}
