/*
 * A mutable 3D float vector with an extra w component that the first two constructors set to 1 and
 * the copy constructor copies; the set and arithmetic methods touch only x, y and z. The static
 * methods write into a result the caller passes, so no new object is needed.
 */
package unnamed;

public class Vector3 {
    public float x, y, z, w;

    public Vector3() {
        w = 1.0f;
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        w = 1.0f;
    }

    public Vector3(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
        w = v.w;
    }

    public final void set(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static final void sumTo(Vector3 result, Vector3 a, Vector3 b) {
        result.x = a.x + b.x;
        result.y = a.y + b.y;
        result.z = a.z + b.z;
    }

    public final void add(Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public final void subtract(Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    /**
     * Same as differenceTo, with this as the result.
     */
    public final void setDifference(Vector3 a, Vector3 b) {
        x = (a.x - b.x);
        y = (a.y - b.y);
        z = (a.z - b.z);
    }

    public static final void differenceTo(Vector3 result, Vector3 a, Vector3 b) {
        result.x = a.x - b.x;
        result.y = a.y - b.y;
        result.z = a.z - b.z;
    }

    public final void scale(float scalar) {
        x *= scalar;
        y *= scalar;
        z *= scalar;
    }

    public final float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public final float lengthSquared() {
        return x * x + y * y + z * z;
    }

    /**
     * dest must not be a or b, since a's components are read after dest's are written.
     * crossTo(a, a, b) would read an already overwritten a.x.
     */
    public static void crossTo(Vector3 dest, Vector3 a, Vector3 b) {
        dest.x = a.y * b.z - a.z * b.y;
        dest.y = a.z * b.x - a.x * b.z;
        dest.z = a.x * b.y - a.y * b.x;
    }

    /**
     * this must not be a or b: x is written before the y and z lines read a.x and b.x.
     */
    public final void setCross(Vector3 a, Vector3 b) {
        x = a.y * b.z - a.z * b.y;
        y = a.z * b.x - a.x * b.z;
        z = a.x * b.y - a.y * b.x;
    }

    public static float dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /**
     * The order of subtraction does not matter, since each difference is squared.
     */
    public static float distance(Vector3 a, Vector3 b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float dz = b.z - a.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static float distanceSquared(Vector3 a, Vector3 b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float dz = b.z - a.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * A zero vector gives 1 / 0 = Infinity and then NaN components, since 0 times Infinity is NaN.
     */
    public final void normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        float invLen = 1.0f / len;
        x *= invLen;
        y *= invLen;
        z *= invLen;
    }
}
