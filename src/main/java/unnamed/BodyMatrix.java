package unnamed;

/**
 * An oriented box: three unit axes, a centre, and the half sizes along those axes.
 */
public final class BodyMatrix {

    public Vector3 axisX;
    public Vector3 axisY;
    public Vector3 axisZ;
    public Vector3 center;
    public Vector3 halfExtents;

    public BodyMatrix()
    {
        axisX = new Vector3();
        axisY = new Vector3();
        axisZ = new Vector3();
        center = new Vector3();
        halfExtents = new Vector3();
    }
}
