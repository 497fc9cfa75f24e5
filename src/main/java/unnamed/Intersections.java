package unnamed;

/**
 * This class is for various intersection-detection math
 */
public final class Intersections {

    /**
     * Checks if 2 Spheres have intersected; posX, posY and scaleX serve as the centre
     * @param a0 first sphere
     * @param a1 second sphere
     * @return true if the spheres touch or overlap
     */
    public static final boolean circlesOverlap(Transform2D a0, Transform2D a1) {
        float dx = a0.posX - a1.posX;
        float dy = a0.posY - a1.posY;
        float dz = a0.scaleX - a1.scaleX;
        float distSq = dx * dx + dy * dy + dz * dz;
        float radii = a0.radius + a1.radius;
        
        // Comparing squares avoids a square root. Touching counts: centers 3 apart with radii 1
        // and 2 give 9 <= 9.
        return distSq <= radii * radii;
    }

    /**
     * @param start the start of the segment
     * @param end the end of the segment
     * @param point the point to check
     * @return the squared distance between point and the segment
     */
    public static final float segmentDistanceSquared(Vector3 start, Vector3 end, Vector3 point) {
        float sx = end.x - start.x;
        float sy = end.y - start.y;
        float sz = end.z - start.z;
        float px = point.x - start.x;
        float py = point.y - start.y;
        float pz = point.z - start.z;
        float dot;

        // The point projects before start, so start is the nearest point.
        if ( (dot = (sx * px) + (sy * py) + (sz * pz)) <= 0 )
            return (px * px) + (py * py) + (pz * pz);

        float len = ((sx * sx) + (sy * sy) + (sz * sz));
        float qx = point.x - end.x;
        float qy = point.y - end.y;
        float qz = point.z - end.z;

        // The projection lies past end, so end is the nearest point.
        if ( dot >= len )
            return ((qx * qx) + (qy * qy) + (qz * qz));

        // Squared distance minus the squared projection length. For example, a segment
        // (0,0,0)-(4,0,0) and point (2,3,0) give dot 8 and len 16, so 13 - 8*0.5 = 9.
        len = dot / len;
        return (px * px) + (py * py) + (pz * pz) - dot * len;
    }

    /**
     * Projects a point onto a segment.
     * 
     * @param start the start of the segment
     * @param end the end of the segment
     * @param point the point to project
     * @param out receives the closest point on the segment
     * @return the position along the segment, clamped to 0..1
     */
    public static final float closestPointOnSegment(Vector3 start, Vector3 end, Vector3 point, Vector3 out) {
        float sx = end.x - start.x;
        float sy = end.y - start.y;
        float sz = end.z - start.z;
        float num;
        // A zero-length segment gives 0/0 = NaN, which passes both clamps, so out and the result
        // are NaN.
        float div = sx * sx + sy * sy + sz * sz;
        div = ((point.x - start.x) * sx + (point.y - start.y) * sy + (point.z - start.z) * sz ) / div;
        
        if ( (num = div) < 0 )
            num = 0;
        
        if ( num > 1 )
            num = 1;
        
        out.x = start.x + (sx * num);
        out.y = start.y + (sy * num);
        out.z = start.z + (sz * num);
        return num;
    }

    /**
     * Intersects the vertical line through point with the plane of the
     * triangle (a, b, c).
     * 
     * @param point the point the vertical line passes through
     * @param a first triangle corner
     * @param b second triangle corner
     * @param c third triangle corner
     * @param out receives the intersection with the triangle's plane
     * @return true if the intersection lies inside the triangle
     */
    public static final boolean projectOntoTriangle(Vector3 point, Vector3 a, Vector3 b, Vector3 c, Vector3 out) {
        float abx = b.x - a.x;
        float aby = b.y - a.y;
        float abz = b.z - a.z;
        float acx = c.x - a.x;
        float acy = c.y - a.y;
        float acz = c.z - a.z;
        float crossX = aby * acz - abz * acy;
        float crossY = abz * acx - abx * acz;
        float crossZ = abx * acy - aby * acx;
        float crossLen;

        // A degenerate triangle keeps its unnormalized normal.
        if ( (crossLen = (float) Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ)) > 0.000001f ) {
            crossX /= crossLen;
            crossY /= crossLen;
            crossZ /= crossLen;
        }

        // The signed plane distances of two points 1000 above and 1000 below point on the vertical
        // line. Interpolating to distance zero gives the crossing. A triangle whose normal has no
        // y part makes ratio 0.
        float apX = point.x - a.x;
        float apY = (point.y - a.y) + 1000f;
        float apZ = point.z - a.z;
        crossLen = (apX * crossX + apY * crossY + apZ * crossZ);
        float distBelow = (apX * crossX + (apY - 2000f) * crossY + apZ * crossZ);
        float ratio = crossLen - distBelow;
        apX = point.x * crossLen - point.x * distBelow;
        apY = (point.y - 1000f) * crossLen - (point.y + 1000f) * distBelow;
        apZ = point.z * crossLen - point.z * distBelow;
        out.x = apX / ratio;
        out.y = apY / ratio;
        out.z = apZ / ratio;
        float edge0x = c.x - a.x;
        float edge0y = c.y - a.y;
        float edge0z = c.z - a.z;
        float edge1x = b.x - c.x;
        float edge1y = b.y - c.y;
        float edge1z = b.z - c.z;
        float edge2x = a.x - b.x;
        float edge2y = a.y - b.y;
        float edge2z = a.z - b.z;

        // Each edge test keeps points on the inner side. Points exactly on an edge count as
        // inside, and because the normal comes from the same corners, either winding works.
        if (
            ((edge0y * crossZ - edge0z * crossY) * (out.x - a.x) + 
            (edge0z * crossX - edge0x * crossZ) * (out.y - a.y) + 
            (edge0x * crossY - edge0y * crossX) * (out.z - a.z)) < 0 )
            return false;

        if (
            ((edge1y * crossZ - edge1z * crossY) * (out.x - c.x) + 
            (edge1z * crossX - edge1x * crossZ) * (out.y - c.y) +
            (edge1x * crossY - edge1y * crossX) * (out.z - c.z)) < 0 )
            return false;

        if (
            ((edge2y * crossZ - edge2z * crossY) * (out.x - b.x) + 
            (edge2z * crossX - edge2x * crossZ) * (out.y - b.y) + 
            (edge2x * crossY - edge2y * crossX) * (out.z - b.z)) < 0 )
            return false;

        return true;
    }

    /**
     * Intersects the line through a and b with the plane dot(normal, p) = distance.
     * 
     * @param a first point of the line
     * @param b second point of the line
     * @param normal plane normal
     * @param distance plane offset along the normal
     * @param out receives the intersection point
     * @return 1 if the intersection lies within parameter range -1..1, else 0
     */
    public static final int rayPlaneHit(Vector3 a, Vector3 b, Vector3 normal, float distance, Vector3 out) {
        float abx = b.x - a.x;
        float aby = b.y - a.y;
        float abz = b.z - a.z;
        // n is the parameter along a→b: 0 at a, 1 at b. For example, a=(0,0,0), b=(0,2,0), normal
        // (0,1,0) and distance 1 give n=0.5 and out=(0,1,0).
        float n = (distance - (normal.x * a.x + normal.y * a.y + normal.z * a.z)) / (normal.x * abx + normal.y * aby + normal.z * abz);
        
        // The negated form also rejects NaN from a line parallel to the plane. The range admits
        // points up to one segment length behind a.
        if ( !(n >= -1 && n <= 1) )
            return 0;

        out.x = a.x + (abx * n);
        out.y = a.y + (aby * n);
        out.z = a.z + (abz * n);
        return 1;
    }

    /**
     * Separating-axis test for two oriented boxes.
     * 
     * @param boxA first box
     * @param boxB second box
     * @return true if the boxes overlap
     */
    public static boolean boxesOverlap(BodyMatrix boxA, BodyMatrix boxB) {
        // The tests treat each box's axes as an orthonormal frame and halfExtents as half sizes
        // along those axes.
        float aX0 = boxA.axisX.x;
        float aX1 = boxA.axisX.y;
        float aX2 = boxA.axisX.z;
        float aY0 = boxA.axisY.x;
        float aY1 = boxA.axisY.y;
        float aY2 = boxA.axisY.z;
        float aZ0 = boxA.axisZ.x;
        float aZ1 = boxA.axisZ.y;
        float aZ2 = boxA.axisZ.z;
        
        float bX0 = boxB.axisX.x;
        float bX1 = boxB.axisX.y;
        float bX2 = boxB.axisX.z;
        float bY0 = boxB.axisY.x;
        float bY1 = boxB.axisY.y;
        float bY2 = boxB.axisY.z;
        float bZ0 = boxB.axisZ.x;
        float bZ1 = boxB.axisZ.y;
        float bZ2 = boxB.axisZ.z;
        
        float aEx = boxA.halfExtents.x;
        float aEy = boxA.halfExtents.y;
        float aEz = boxA.halfExtents.z;
        
        float bEx = boxB.halfExtents.x;
        float bEy = boxB.halfExtents.y;
        float bEz = boxB.halfExtents.z;
        
        // B's axes expressed in A's frame
        float m00 = aX0 * bX0 + aX1 * bX1 + aX2 * bX2;
        float m01 = aX0 * bY0 + aX1 * bY1 + aX2 * bY2;
        float m02 = aX0 * bZ0 + aX1 * bZ1 + aX2 * bZ2;
        float m10 = aY0 * bX0 + aY1 * bX1 + aY2 * bX2;
        float m11 = aY0 * bY0 + aY1 * bY1 + aY2 * bY2;
        float m12 = aY0 * bZ0 + aY1 * bZ1 + aY2 * bZ2;
        float m20 = aZ0 * bX0 + aZ1 * bX1 + aZ2 * bX2;
        float m21 = aZ0 * bY0 + aZ1 * bY1 + aZ2 * bY2;
        float m22 = aZ0 * bZ0 + aZ1 * bZ1 + aZ2 * bZ2;

        float dx = boxB.center.x - boxA.center.x;
        float dy = boxB.center.y - boxA.center.y;
        float dz = boxB.center.z - boxA.center.z;
        
        // Center offset expressed in A's frame
        float t0 = dx * aX0 + dy * aX1 + dz * aX2;
        float t1 = dx * aY0 + dy * aY1 + dz * aY2;
        float t2 = dx * aZ0 + dy * aZ1 + dz * aZ2;

        // Absolute rotation terms, padded for near-parallel axes
        float r00 = (m00 < 0 ? -m00 : m00) + 0.1f;
        float r01 = (m01 < 0 ? -m01 : m01) + 0.1f;
        float r02 = (m02 < 0 ? -m02 : m02) + 0.1f;

        // There are fifteen separating-axis tests: A's three face axes, B's three, then the nine
        // cross products. The first axis that separates the boxes returns false.
        if ((t0 < 0 ? -t0 : t0) > aEx + bEx * r00 + bEy * r01 + bEz * r02)
            return false;

        float r10 = (m10 < 0 ? -m10 : m10) + 0.1f;
        float r11 = (m11 < 0 ? -m11 : m11) + 0.1f;
        float r12 = (m12 < 0 ? -m12 : m12) + 0.1f;

        if ((t1 < 0 ? -t1 : t1) > aEy + bEx * r10 + bEy * r11 + bEz * r12)
            return false;

        float r20 = (m20 < 0 ? -m20 : m20) + 0.1f;
        float r21 = (m21 < 0 ? -m21 : m21) + 0.1f;
        float r22 = (m22 < 0 ? -m22 : m22) + 0.1f;

        if ((t2 < 0 ? -t2 : t2) > aEz + bEx * r20 + bEy * r21 + bEz * r22)
            return false;

        // B's axes
        float m = t0 * m00 + t1 * m10 + t2 * m20;
        if ((m < 0 ? -m : m) > aEx * r00 + aEy * r10 + aEz * r20 + bEx)
            return false;

        m = t0 * m01 + t1 * m11 + t2 * m21;
        if ((m < 0 ? -m : m) > aEx * r01 + aEy * r11 + aEz * r21 + bEy)
            return false;

        m = t0 * m02 + t1 * m12 + t2 * m22;
        if ((m < 0 ? -m : m) > aEx * r02 + aEy * r12 + aEz * r22 + bEz)
            return false;

        // Cross products of A's and B's axes
        m = t2 * m10 - t1 * m20;
        if ((m < 0 ? -m : m) > aEy * r20 + aEz * r10 + bEy * r02 + bEz * r01)
            return false;

        m = t2 * m11 - t1 * m21;
        if ((m < 0 ? -m : m) > aEy * r21 + aEz * r11 + bEx * r02 + bEz * r00)
            return false;

        m = t2 * m12 - t1 * m22;
        if ((m < 0 ? -m : m) > aEy * r22 + aEz * r12 + bEx * r01 + bEy * r00)
            return false;

        m = t0 * m20 - t2 * m00;
        if ((m < 0 ? -m : m) > aEx * r20 + aEz * r00 + bEy * r12 + bEz * r11)
            return false;

        m = t0 * m21 - t2 * m01;
        if ((m < 0 ? -m : m) > aEx * r21 + aEz * r01 + bEx * r12 + bEz * r10)
            return false;

        m = t0 * m22 - t2 * m02;
        if ((m < 0 ? -m : m) > aEx * r22 + aEz * r02 + bEx * r11 + bEy * r10)
            return false;

        m = t1 * m00 - t0 * m10;
        if ((m < 0 ? -m : m) > aEx * r10 + aEy * r00 + bEy * r22 + bEz * r21)
            return false;

        m = t1 * m01 - t0 * m11;
        if ((m < 0 ? -m : m) > aEx * r11 + aEy * r01 + bEx * r22 + bEz * r20)
            return false;

        m = t1 * m02 - t0 * m12;
        if ((m < 0 ? -m : m) > aEx * r12 + aEy * r02 + bEx * r21 + bEy * r20)
            return false;

        return true;
    }
}
