/*
 * Stateless geometry tests for points, segments, spheres, triangles and oriented boxes. Each
 * method reads only its arguments and writes only into an output vector passed in, so calls share
 * nothing and need no order. Distances stay squared where possible, which avoids square roots.
 */
package unnamed;

public final class Collision {

	/**
	 * Treats posX, posY and scaleX as the centre and scaleY as the radius. Squared values are
	 * compared, so touching counts as overlap: radius 1 spheres 2 apart give dsq 4 and r*r 4, so
	 * true.
	 */
	public static final boolean sphereOverlap(Transform2D p1, Transform2D p2) {
		float dx, dy, dz;
		dx = p1.posX - p2.posX;
		dy = p1.posY - p2.posY;
		dz = p1.scaleX - p2.scaleX;
		float dsq = (dx * dx) + (dy * dy) + (dz * dz);
		float r = p1.scaleY + p2.scaleY;
		if(r * r >= dsq)
			return true;
		else
			return false;
	}

	/**
	 * Squared distance from pt to segment pt1-pt2, found from dot, the projection of pt onto the
	 * segment direction.
	 */
	public static final float pointSegmentDistSq(Vector3 pt1, Vector3 pt2, Vector3 pt)
	{
		float bx, by, bz, cx, cy, cz , dx, dy, dz, dot, bsq;
	        bx = pt2.x - pt1.x;
	        by = pt2.y - pt1.y;
	        bz = pt2.z - pt1.z;
	        cx = pt.x - pt1.x;
	        cy = pt.y - pt1.y;
	        cz = pt.z - pt1.z;
	        dot = (bx * cx + by * cy + bz * cz);
	        // The projection falls before pt1, so pt1 is nearest. A zero length segment also lands
	        // here because dot is 0, so bsq is never divided by.
	        if (dot <= 0)
	            return cx * cx + cy * cy + cz * cz;
	        bsq = bx * bx + by * by + bz * bz;
	        // The projection is past pt2, so the distance is measured to pt2 instead.
	        if (dot >= bsq)
	        {
	            cx = pt.x - pt2.x;
	            cy = pt.y - pt2.y;
	            cz = pt.z - pt2.z;
	            return cx * cx + cy * cy + cz * cz;
	        }
	        // Interior case: squared length of c minus its squared projection dot*dot/bsq. For pt1
	        // (0,0,0), pt2 (4,0,0), pt (1,3,0) this is 10 - 4*(4/16) = 9.
	        return cx * cx + cy * cy + cz * cz - dot * (dot / bsq);
	}


	/**
	 * Writes the point of segment a,b closest to p into output
	 * @return the clamped segment parameter of that point
	 */
	public static final float closestOnSegment(Vector3 a, Vector3 b, Vector3 p, Vector3 output)
	{
        float ax, ay, az, bx, by, bz, px, py, pz, bminaX, bminaY, bminaZ, t;
        ax = p.x - a.x;
        ay = p.y - a.y;
        az = p.z - a.z;
        bx = b.x - a.x;
        by = b.y - a.y;
        bz = b.z - a.z;
        t = (ax * bx + ay * by + az * bz);
        // For a=(0,0,0), b=(4,0,0), p=(1,3,0): t = 4/16 = 0.25 and output is (1,0,0).
        // A zero length segment leaves t = 0 undivided, so output is a.
        if (t > 0.0f)
            t/= (bx * bx + by * by + bz * bz);

        // Clamping to 0..1 keeps output on the segment. A negative t skipped the division above,
        // which does not matter because only its sign decides the clamp.
        if (t < 0.0f)
            t = 0.0f;
        if (t > 1.0f)
            t = 1.0f;
        
        px = bx * t;
        py = by * t;
        pz = bz * t;
        output.x = a.x + px;
        output.y = a.y + py;
        output.z = a.z + pz;
        return t;
    }

	/**
	 * Intersects a vertical line through point with the plane of triangle v0,v1,v2,
	 * writes the hit into out and tests it against the three triangle edges
	 * @return true if the hit lies inside the triangle
	 */
	public static final boolean segmentTriangle(Vector3 point, Vector3 v0, Vector3 v1, Vector3 v2, Vector3 out)
	{
	   	  float ax, ay, az, bx, by, bz, nx, ny, nz, px, py, pz, ux, uy, uz, delta, d1, d2;
	      ax = v1.x - v0.x;
	      ay = v1.y - v0.y;
	      az = v1.z - v0.z;
	      bx = v2.x - v0.x;
	      by = v2.y - v0.y;
	      bz = v2.z - v0.z;
	      // n is the unnormalised plane normal (v1-v0)x(v2-v0); the edge tests below use it as
	      // their reference direction.
	      nx = (ay * bz - az * by);
	      ny = (az * bx - ax * bz);
	      nz = (ax * by - ay * bx);
	      px = point.x - v0.x;
	      // The two samples lie 1000 above and 1000 below point. d1 and d2 are their signed
	      // distances to the plane, scaled by the length of n.
	      py = (point.y - v0.y) + 1000f;
	      pz = point.z - v0.z;
	      d1 = px * nx + py * ny + pz * nz;
	      py = py - 2000f;
	      d2 = px * nx + py * ny + pz * nz;
	      // delta equals 2000*ny, which is zero exactly when the plane is vertical; the vertical
	      // line then never crosses it, so there is no hit.
	      delta = d1 - d2;
	      if (delta == 0)
	         return false;
	      // Interpolates between the samples by d1/(d1-d2), so x and z stay those of point. The
	      // hit lies on the whole line, not only between the samples. For the triangle
	      // (0,0,0),(1,0,0),(0,0,1) and point (0.25,5,0.25) this gives out (0.25,0,0.25).
	      ux = (point.x * d1 - point.x * d2) / delta; // out.x
	      uy = ((point.y - 1000f) * d1 - (point.y + 1000f) * d2) / delta;// out.y
	      uz = (point.z * d1 - point.z * d2) / delta; //  out.z

	      out.x = ux;
	      out.y = uy;
	      out.z = uz;

	      // Each edge test forms edge x n, an in-plane vector across that edge, and checks the hit
	      // lies on the triangle's side. This one covers edge v0-v2, measured from v0, and gives
	      // 0.25 in the example above. n and the edges both come from the vertex order, so either
	      // winding works, and a hit exactly on an edge gives 0 and passes.
	      px = by * nz - bz * ny;
	      py = bz * nx - bx * nz;
	      pz = bx * ny - by * nx;
	      ux = out.x - v0.x;
	      uy = out.y - v0.y;
	      uz = out.z - v0.z;
	      d1 = px * ux + py * uy + pz * uz;
	      if (d1 < 0)
	      {
	         return false;
	      }
	      // Edge v2-v1, measured from v2.
	      ax = v1.x - v2.x;
	      ay = v1.y - v2.y;
	      az = v1.z - v2.z;
	      px = ay * nz - az * ny;
	      py = az * nx - ax * nz;
	      pz = ax * ny - ay * nx;
	      bx = out.x - v2.x;
	      by = out.y - v2.y;
	      bz = out.z - v2.z;
	      d2 = px * bx + py * by + pz * bz;
	      if (d2 < 0)
	      {
	         return false;
	      }
	      // Edge v1-v0, measured from v1. Passing all three tests means the hit is inside the
	      // triangle or on its border.
	      ax = v0.x - v1.x;
	      ay = v0.y - v1.y;
	      az = v0.z - v1.z;
	      px = ay * nz - az * ny;
	      py = az * nx - ax * nz;
	      pz = ax * ny - ay * nx;
	      bx = out.x - v1.x;
	      by = out.y - v1.y;
	      bz = out.z - v1.z;
	      d1 = px * bx + py * by + pz * bz;
	      if (d1 < 0)
	    	  return false;
	      return true;
	}

	/**
	* Test if two oriented bounding boxes overlap
	* @param obb1 first box
	* @param obb2 second box
	* @return true if overlapping
	*/
	public static boolean obbOverlap(OrientedBox obb1, OrientedBox obb2)
	  {
        // Separating axis test over 15 candidate axes: the three face axes of each box and the
        // nine cross products of one axis from each. The projections assume each box's axes are
        // unit length and mutually perpendicular.
        float a0x, a0y, a0z, a1x, a1y, a1z, a2x, a2y, a2z;
        float b0x, b0y, b0z, b1x, b1y, b1z, b2x, b2y, b2z;
        float e0, e1, e2, g0, g1, g2;
        //rotation of box 2 in the frame of box 1: m[i][j] = a_i . b_j
        float m00,m01,m02,m10,m11,m12,m20,m21,m22;
        //|m[i][j]| plus epsilon
        float r00,r01,r02,r10,r11,r12,r20,r21,r22;
        a0x = obb1.ax0x; a0y = obb1.ax0y;
        a0z = obb1.ax0z; a1x = obb1.ax1x;
        a1y = obb1.ax1y; a1z = obb1.ax1z;
        a2x = obb1.ax2x; a2y = obb1.ax2y;
        a2z = obb1.ax2z;

        b0x = obb2.ax0x; b0y = obb2.ax0y;
        b0z = obb2.ax0z; b1x = obb2.ax1x;
        b1y = obb2.ax1y; b1z = obb2.ax1z;
        b2x = obb2.ax2x; b2y = obb2.ax2y;
        b2z = obb2.ax2z;

        e0 = obb1.ext0; e1 = obb1.ext1; e2 = obb1.ext2; //half extents of box 1
        g0 = obb2.ext0; g1 = obb2.ext1; g2 = obb2.ext2; //half extents of box 2
        float tx, ty, tz; //offset between box centres
        // epsilon widens every |m| term, so near-parallel edges, whose cross products are near
        // zero, cannot falsely separate the boxes. It also makes near-touching boxes report
        // overlap: axis-aligned boxes of half extent 1 with centres 2.2 apart on x pass the a0
        // test, since 2.2 is under 1 + 1.1 + 0.1 + 0.1 = 2.3.
        float epsilon = 0.1f;

        // Each row of m is computed just before the test that first needs it, so an early
        // separation skips the rest.
        m00 = a0x * b0x + a0y * b0y + a0z * b0z;
        m01 = a0x * b1x + a0y * b1y + a0z * b1z;
        m02 = a0x * b2x + a0y * b2y + a0z * b2z;

        //offset between centre of boxes, dotted with a0,a1,a2
        float o0, o1, o2;
  	      tx = obb2.cx - obb1.cx;
  	      ty = obb2.cy - obb1.cy;
  	      tz = obb2.cz - obb1.cz;
  	      // o holds the centre offset expressed in box 1's frame.
  	      o0 = tx * a0x + ty * a0y + tz * a0z;
  	      o1 = tx * a1x + ty * a1y + tz * a1z;
  	      o2 = tx * a2x + ty * a2y + tz * a2z;

  	      r00 = (m00 < 0 ? -m00 : m00) + epsilon;
  	      r01 = (m01 < 0 ? -m01 : m01) + epsilon;
  	      r02 = (m02 < 0 ? -m02 : m02) + epsilon;
        //test for separating axis
        if(e0 + g0 * r00 + g1 * r01 + g2 * r02 < (o0 < 0 ? -o0 : o0))
          return false; //at least one seperating axis

        m10 = a1x * b0x + a1y * b0y + a1z * b0z;
        m11 = a1x * b1x + a1y * b1y + a1z * b1z;
        m12 = a1x * b2x + a1y * b2y + a1z * b2z;
        r10 = (m10 < 0 ? -m10 : m10) + epsilon;
        r11 = (m11 < 0 ? -m11 : m11) + epsilon;
        r12 = (m12 < 0 ? -m12 : m12) + epsilon;
        if(e1 + g0 * r10 + g1 * r11 + g2 * r12 < (o1 < 0 ? -o1 : o1))
          return false; //at least one seperating axis

        m20 = a2x * b0x + a2y * b0y + a2z * b0z;
        m21 = a2x * b1x + a2y * b1y + a2z * b1z;
        m22 = a2x * b2x + a2y * b2y + a2z * b2z;

        r20 = (m20 < 0 ? -m20 : m20) + epsilon;
        r21 = (m21 < 0 ? -m21 : m21) + epsilon;
        r22 = (m22 < 0 ? -m22 : m22) + epsilon;
        if(e2 + g0 * r20 + g1 * r21 + g2 * r22 < (o2 < 0 ? -o2 : o2))
          return false; //at least one seperating axis

        // Axes b0..b2: summing o_i*m_ij projects the centre offset onto box 2's axis b_j, and box
        // 1's extents are weighted by the column of m.
        float p0, p1, p2;
        p0 = o0 * m00 + o1 * m10 + o2 * m20;
        p0 = p0 < 0 ? -p0 : p0;
        if(p0 > e0 * r00 + e1 * r10 + e2 * r20 + g0)
          return false; //at least one seperating axis

        p1 = o0 * m01 + o1 * m11 + o2 * m21;
        p1 = p1 < 0 ? -p1 : p1;
        if(p1 > e0 * r01 + e1 * r11 + e2 * r21 + g1)
          return false; //at least one seperating axis

        p2 = o0 * m02 + o1 * m12 + o2 * m22;
        p2 = p2 < 0 ? -p2 : p2;
        if(p2 > e0 * r02 + e1 * r12 + e2 * r22 + g2)
          return false;

        // Axes a0 x b0, a0 x b1 and a0 x b2: the offset and both radii are expressed through m, so
        // no cross product is formed.
        if((p0 = o2 * m10 - o1 * m20) < 0f)
          p0 = -p0;
        if(p0 > e1 * r20 + e2 * r10 + g1 * r02 + g2 * r01)
          return false;

        if((p1 = o2 * m11 - o1 * m21) < 0f)
          p1 = -p1;
        if(p1 > e1 * r21 + e2 * r11 + g0 * r02 + g2 * r00)
          return false;

        if((p2 = o2 * m12 - o1 * m22) < 0f)
          p2 = -p2;
        if(p2 > e1 * r22 + e2 * r12 + g0 * r01 + g1 * r00)
          return false;

        // Axes a1 x b0, a1 x b1 and a1 x b2.
        if((p0 = o0 * m20 - o2 * m00) < 0f)
          p0 = -p0;
        if(p0 > e0 * r20 + e2 * r00 + g1 * r12 + g2 * r11)
          return false;

        if((p1 = o0 * m21 - o2 * m01) < 0f)
          p1 = -p1;
        if(p1 > e0 * r21 + e2 * r01 + g0 * r12 + g2 * r10)
          return false;

        if((p2 = o0 * m22 - o2 * m02) < 0f)
          p2 = -p2;
        if(p2 > e0 * r22 + e2 * r02 + g0 * r11 + g1 * r10)
          return false;

        // Axes a2 x b0, a2 x b1 and a2 x b2.
        if((p0 = o1 * m00 - o0 * m10) < 0f)
          p0 = -p0;
        if(p0 > e0 * r10 + e1 * r00 + g1 * r22 + g2 * r21)
          return false;

        if((p1 = o1 * m01 - o0 * m11) < 0f)
          p1 = -p1;
        if(p1 > e0 * r11 + e1 * r01 + g0 * r22 + g2 * r20)
          return false;

        if((p2 = o1 * m02 - o0 * m12) < 0f)
          p2 = -p2;
        if(p2 > e0 * r12 + e1 * r02 + g0 * r21 + g1 * r20)
          return false;
        // No axis separates the boxes, so they overlap.
        return true;
      }
}
