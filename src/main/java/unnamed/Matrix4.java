/*
 * Keeps a 4x4 float matrix in sixteen public fields named by row then column, and edits it in
 * place. The no-argument constructor and reset give the identity, while set, load and store copy
 * all sixteen entries to or from another matrix or a row-major array (index 4 * row + col).
 * setTranslation, translate and rotate build a transform by post-multiplying and keep the offset
 * in m03, m13 and m23; translate and rotate also force the bottom row to 0, 0, 0, 1.
 * transformVertices instead treats points as row vectors and takes its offset from m30, m31 and
 * m32. rotate borrows one static scratch matrix that every instance shares.
 */
package unnamed;

public final class Matrix4
{
    public float m00;
    public float m01;
    public float m02;
    public float m03;
    public float m10;
    public float m11;
    public float m12;
    public float m13;
    public float m20;
    public float m21;
    public float m22;
    public float m23;
    public float m30;
    public float m31;
    public float m32;
    public float m33;
    
    /**
     * Holds the new columns 0 and 1 while rotate still needs the old m00, m01, m10, m11, m20 and
     * m21 to build column 2.
     */
    private static Matrix4 scratch;
    
    /**
     * Starts as the identity, the same values reset writes.
     */
    public Matrix4() {
        this.m00 = 1.0f;
        this.m01 = 0.0f;
        this.m02 = 0.0f;
        this.m03 = 0.0f;
        this.m10 = 0.0f;
        this.m11 = 1.0f;
        this.m12 = 0.0f;
        this.m13 = 0.0f;
        this.m20 = 0.0f;
        this.m21 = 0.0f;
        this.m22 = 1.0f;
        this.m23 = 0.0f;
        this.m30 = 0.0f;
        this.m31 = 0.0f;
        this.m32 = 0.0f;
        this.m33 = 1.0f;
    }
    
    public Matrix4(final float m00, final float m01, final float m02, final float m03, final float m10, final float m11, final float m12, final float m13, final float m20, final float m21, final float m22, final float m23, final float m30, final float m31, final float m32, final float m33) {
        this.m00 = m00;
        this.m01 = m01;
        this.m02 = m02;
        this.m03 = m03;
        this.m10 = m10;
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;
        this.m20 = m20;
        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;
        this.m30 = m30;
        this.m31 = m31;
        this.m32 = m32;
        this.m33 = m33;
    }
    
    public final void set(final Matrix4 matrix4) {
        this.m00 = matrix4.m00;
        this.m01 = matrix4.m01;
        this.m02 = matrix4.m02;
        this.m03 = matrix4.m03;
        this.m10 = matrix4.m10;
        this.m11 = matrix4.m11;
        this.m12 = matrix4.m12;
        this.m13 = matrix4.m13;
        this.m20 = matrix4.m20;
        this.m21 = matrix4.m21;
        this.m22 = matrix4.m22;
        this.m23 = matrix4.m23;
        this.m30 = matrix4.m30;
        this.m31 = matrix4.m31;
        this.m32 = matrix4.m32;
        this.m33 = matrix4.m33;
    }
    
    /**
     * Reads array[4 * row + col]. An array shorter than 16 throws ArrayIndexOutOfBoundsException
     * after the earlier entries are already overwritten; elements past index 15 are ignored.
     */
    public final void load(final float[] array) {
        this.m00 = array[0];
        this.m01 = array[1];
        this.m02 = array[2];
        this.m03 = array[3];
        this.m10 = array[4];
        this.m11 = array[5];
        this.m12 = array[6];
        this.m13 = array[7];
        this.m20 = array[8];
        this.m21 = array[9];
        this.m22 = array[10];
        this.m23 = array[11];
        this.m30 = array[12];
        this.m31 = array[13];
        this.m32 = array[14];
        this.m33 = array[15];
    }
    
    /**
     * Writes the same row-major layout load reads, so store on one matrix and load on another
     * copies it; the array needs at least 16 slots.
     */
    public final void store(final float[] array) {
        array[0] = this.m00;
        array[1] = this.m01;
        array[2] = this.m02;
        array[3] = this.m03;
        array[4] = this.m10;
        array[5] = this.m11;
        array[6] = this.m12;
        array[7] = this.m13;
        array[8] = this.m20;
        array[9] = this.m21;
        array[10] = this.m22;
        array[11] = this.m23;
        array[12] = this.m30;
        array[13] = this.m31;
        array[14] = this.m32;
        array[15] = this.m33;
    }
    
    public final void reset() {
        this.m00 = 1.0f;
        this.m01 = 0.0f;
        this.m02 = 0.0f;
        this.m03 = 0.0f;
        this.m10 = 0.0f;
        this.m11 = 1.0f;
        this.m12 = 0.0f;
        this.m13 = 0.0f;
        this.m20 = 0.0f;
        this.m21 = 0.0f;
        this.m22 = 1.0f;
        this.m23 = 0.0f;
        this.m30 = 0.0f;
        this.m31 = 0.0f;
        this.m32 = 0.0f;
        this.m33 = 1.0f;
    }
    
    /**
     * Overwrites only the offset column and m33. The 3x3 part and m30..m32 stay as they are,
     * unlike translate, which adds to the offset through the current axes.
     */
    public final void setTranslation(final float x, final float y, final float z) {
        this.m03 = x;
        this.m13 = y;
        this.m23 = z;
        this.m33 = 1.0f;
    }
    
    /**
     * Post-multiplies by a translation: the offset grows by the upper 3x3 applied to (x, y, z), so
     * the move follows the matrix's own axes. After rotate(90, 0, 0, 1) on the identity, m00 is
     * about 0 and m10 is 1, so translate(1, 0, 0) adds about 0 to m03 and 1 to m13.
     */
    public final void translate(final float x, final float y, final float z) {
        this.m03 += this.m00 * x + this.m01 * y + this.m02 * z;
        this.m13 += this.m10 * x + this.m11 * y + this.m12 * z;
        this.m23 += this.m20 * x + this.m21 * y + this.m22 * z;
        // Clearing the bottom row keeps the matrix affine, whatever that row held before.
        this.m32 = 0.0f;
        this.m31 = 0.0f;
        this.m30 = 0.0f;
        this.m33 = 1.0f;
    }
    
    // Rotates by angle (degrees) around the axis (x, y, z)
    public final void rotate(final float angle, final float x, final float y, final float z) {
        // 0.017453294 is pi/180 and turns degrees into radians. The axis-angle terms below form a
        // rotation only if (x, y, z) has unit length, because nothing here normalizes it.
        final float sin = (float)Math.sin(angle * 0.017453294f);
        final float zs = sin * z;
        final float xs = sin * x;
        final float ys = sin * y;
        final float cos = (float)Math.cos(angle * 0.017453294f);
        final float oneMinusCos = 1.0f - cos;
        final float xy = x * y * oneMinusCos;
        final float xz = x * z * oneMinusCos;
        final float yz = y * z * oneMinusCos;
        // rIJ are the entries of the rotation matrix. For angle 90 about (0, 0, 1): sin = 1 and
        // cos is about 0, so r00 = r11 = 0, r01 = -1, r10 = 1 and r22 = 1, which carries x onto y.
        final float r00 = cos + x * x * oneMinusCos;
        final float r11 = cos + y * y * oneMinusCos;
        final float r22 = cos + z * z * oneMinusCos;
        final float r01 = xy - zs;
        final float r10 = xy + zs;
        final float r02 = xz + ys;
        final float r20 = xz - ys;
        final float r12 = yz - xs;
        final float r21 = yz + xs;
        (Matrix4.scratch).m00 = this.m00 * r00 + this.m01 * r10 + this.m02 * r20;
        (Matrix4.scratch).m01 = this.m00 * r01 + this.m01 * r11 + this.m02 * r21;
        // Each row is multiplied by R. Column 2 is done in place after the scratch entries because
        // old m00 and m01 are still untouched here, and the old m02 is used first through the
        // multiply by r22.
        this.m02 *= r22;
        this.m02 += this.m00 * r02 + this.m01 * r12;
        (Matrix4.scratch).m10 = this.m10 * r00 + this.m11 * r10 + this.m12 * r20;
        (Matrix4.scratch).m11 = this.m10 * r01 + this.m11 * r11 + this.m12 * r21;
        this.m12 *= r22;
        this.m12 += this.m10 * r02 + this.m11 * r12;
        (Matrix4.scratch).m20 = this.m20 * r00 + this.m21 * r10 + this.m22 * r20;
        (Matrix4.scratch).m21 = this.m20 * r01 + this.m21 * r11 + this.m22 * r21;
        this.m22 *= r22;
        this.m22 += this.m20 * r02 + this.m21 * r12;
        // Columns 0 and 1 are copied back only after all three rows are done. The offset column is
        // left as is because R has no translation.
        this.m00 = (Matrix4.scratch).m00;
        this.m01 = (Matrix4.scratch).m01;
        this.m10 = (Matrix4.scratch).m10;
        this.m11 = (Matrix4.scratch).m11;
        this.m20 = (Matrix4.scratch).m20;
        this.m21 = (Matrix4.scratch).m21;
        // As in translate, the bottom row is reset to 0, 0, 0, 1.
        this.m32 = 0.0f;
        this.m31 = 0.0f;
        this.m30 = 0.0f;
        this.m33 = 1.0f;
    }
    
    /**
     * Inverts through cofactors. The twelve 2x2 products of rows 2 and 3 and the twelve of rows 0
     * and 1 are each computed once and shared by several cofactors.
     */
    public final void invert() {
        final float m22m33 = this.m22 * this.m33;
        final float m32m23 = this.m32 * this.m23;
        final float m12m33 = this.m12 * this.m33;
        final float m32m13 = this.m32 * this.m13;
        final float m12m23 = this.m12 * this.m23;
        final float m22m13 = this.m22 * this.m13;
        final float m02m33 = this.m02 * this.m33;
        final float m32m03 = this.m32 * this.m03;
        final float m02m23 = this.m02 * this.m23;
        final float m22m03 = this.m22 * this.m03;
        final float m02m13 = this.m02 * this.m13;
        final float m12m03 = this.m12 * this.m03;
        // c0 is the cofactor of m00, c1 of m10, c2 of m20, c3 of m30 and c4 of m01, continuing
        // down each column. Every cofactor is built from the original entries before any field is
        // overwritten, and the in-place writes below depend on that.
        final float c0 = (m22m33 * this.m11 + m32m13 * this.m21 + m12m23 * this.m31) - (m32m23 * this.m11 + m12m33 * this.m21 + m22m13 * this.m31);
        final float c1 = (m32m23 * this.m01 + m02m33 * this.m21 + m22m03 * this.m31) - (m22m33 * this.m01 + m32m03 * this.m21 + m02m23 * this.m31);
        final float c2 = (m12m33 * this.m01 + m32m03 * this.m11 + m02m13 * this.m31) - (m32m13 * this.m01 + m02m33 * this.m11 + m12m03 * this.m31);
        final float c3 = (m22m13 * this.m01 + m02m23 * this.m11 + m12m03 * this.m21) - (m12m23 * this.m01 + m22m03 * this.m11 + m02m13 * this.m21);
        final float c4 = (m32m23 * this.m10 + m12m33 * this.m20 + m22m13 * this.m30) - (m22m33 * this.m10 + m32m13 * this.m20 + m12m23 * this.m30);
        final float c5 = (m22m33 * this.m00 + m32m03 * this.m20 + m02m23 * this.m30) - (m32m23 * this.m00 + m02m33 * this.m20 + m22m03 * this.m30);
        final float c6 = (m32m13 * this.m00 + m02m33 * this.m10 + m12m03 * this.m30) - (m12m33 * this.m00 + m32m03 * this.m10 + m02m13 * this.m30);
        final float c7 = (m12m23 * this.m00 + m22m03 * this.m10 + m02m13 * this.m20) - (m22m13 * this.m00 + m02m23 * this.m10 + m12m03 * this.m20);
        final float m20m31 = this.m20 * this.m31;
        final float m30m21 = this.m30 * this.m21;
        final float m10m31 = this.m10 * this.m31;
        final float m30m11 = this.m30 * this.m11;
        final float m10m21 = this.m10 * this.m21;
        final float m20m11 = this.m20 * this.m11;
        final float m00m31 = this.m00 * this.m31;
        final float m30m01 = this.m30 * this.m01;
        final float m00m21 = this.m00 * this.m21;
        final float m20m01 = this.m20 * this.m01;
        final float m00m11 = this.m00 * this.m11;
        final float m10m01 = this.m10 * this.m01;
        final float c8 = (m20m31 * this.m13 + m30m11 * this.m23 + m10m21 * this.m33) - (m30m21 * this.m13 + m10m31 * this.m23 + m20m11 * this.m33);
        final float c9 = (m30m21 * this.m03 + m00m31 * this.m23 + m20m01 * this.m33) - (m20m31 * this.m03 + m30m01 * this.m23 + m00m21 * this.m33);
        final float c10 = (m10m31 * this.m03 + m30m01 * this.m13 + m00m11 * this.m33) - (m30m11 * this.m03 + m00m31 * this.m13 + m10m01 * this.m33);
        final float c11 = (m20m11 * this.m03 + m00m21 * this.m13 + m10m01 * this.m23) - (m10m21 * this.m03 + m20m01 * this.m13 + m00m11 * this.m23);
        final float c12 = (m10m31 * this.m22 + m20m11 * this.m32 + m30m21 * this.m12) - (m10m21 * this.m32 + m20m31 * this.m12 + m30m11 * this.m22);
        final float c13 = (m00m21 * this.m32 + m20m31 * this.m02 + m30m01 * this.m22) - (m00m31 * this.m22 + m20m01 * this.m32 + m30m21 * this.m02);
        final float c14 = (m00m31 * this.m12 + m10m01 * this.m32 + m30m11 * this.m02) - (m00m11 * this.m32 + m10m31 * this.m02 + m30m01 * this.m12);
        final float c15 = (m00m11 * this.m22 + m10m21 * this.m02 + m20m01 * this.m12) - (m00m21 * this.m12 + m10m01 * this.m22 + m20m11 * this.m02);
        // The determinant is expanded down column 0. For a singular matrix it is 0, so invDet is
        // infinite and the entries become infinite or NaN; no exception is thrown.
        final float invDet = 1.0f / (this.m00 * c0 + this.m10 * c1 + this.m20 * c2 + this.m30 * c3);
        // Each entry mIJ receives its own cofactor times invDet.
        this.m00 = c0 * invDet;
        this.m10 = c1 * invDet;
        this.m20 = c2 * invDet;
        this.m30 = c3 * invDet;
        this.m01 = c4 * invDet;
        this.m11 = c5 * invDet;
        this.m21 = c6 * invDet;
        this.m31 = c7 * invDet;
        this.m02 = c8 * invDet;
        this.m12 = c9 * invDet;
        this.m22 = c10 * invDet;
        this.m32 = c11 * invDet;
        this.m03 = c12 * invDet;
        this.m13 = c13 * invDet;
        this.m23 = c14 * invDet;
        this.m33 = c15 * invDet;
    }
    
    /**
     * Transforms packed groups of four floats in place as row vectors, out = (x, y, z, 1) times
     * the matrix. The stored fourth input is never read. For example, the identity with m30 = 5
     * turns (1, 2, 3, anything) into (6, 2, 3, 1). A length that is not a multiple of 4 runs past
     * the end and throws ArrayIndexOutOfBoundsException.
     */
    public final void transformVertices(final float[] array) {
        for (int length = array.length, i = 0; i < length; ) {
            // x, y and z are read before any write because the four writes reuse the same slots.
            final float x = array[i];
            final float y = array[i + 1];
            final float z = array[i + 2];
            array[i++] = x * this.m00 + y * this.m10 + z * this.m20 + this.m30;
            array[i++] = x * this.m01 + y * this.m11 + z * this.m21 + this.m31;
            array[i++] = x * this.m02 + y * this.m12 + z * this.m22 + this.m32;
            array[i++] = x * this.m03 + y * this.m13 + z * this.m23 + this.m33;
        }
    }
    
    static {
        // Built once at class load; every rotate call on any instance reuses it.
        Matrix4.scratch = new Matrix4();
    }
}
