/*
 * Records a byte array reference plus an offset and length; set copies no bytes.
 */
package unnamed;

public final class ByteSlice {

    public byte[] data;
    public int offset, length;

    public final void set( byte[] data, int offset, int length )
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
