/*
 * Mutable view of a byte array slice; set repoints it without copying the bytes.
 */
package unnamed;

public final class ByteRange {
    public byte[] data;
    public int offset;
    public int length;

    public final void set(byte[] bytes, int start, int count) {
        data = bytes;
        offset = start;
        length = count;
    }
}
