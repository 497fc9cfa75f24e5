/*
 * Holds a byte array and splices byte sequences into it. replace finds the first occurrence of one
 * sequence with the private indexOf scan, then rebuilds the array with another sequence in its
 * place, so the length changes by the difference between the two lengths.
 */
package unnamed;

public final class ByteBuffer {

    public byte[] chars;

    public ByteBuffer(){
    
    }

    public ByteBuffer( byte[] bytes, int offset, int length )
    {
        // The array is one byte longer than the copied data, so it ends with a zero byte.
        this.chars = new byte[ length + 1 ];
        System.arraycopy( bytes, offset, this.chars, 0, length );
    }

    // replaces the first occurrence of oldBytes with newBytes
    public final void replace( byte[] newBytes, byte[] oldBytes )
    {
        int index;
        if( ( index = indexOf( oldBytes, 0 ) ) == -1 )
            return;

        // Example: chars of length 6, old of length 2 at index 2, new of length 3 gives 7 bytes:
        // the first 2 bytes, the 3 new ones, then the 2 bytes after the old run.
        byte[] temp = new byte[ chars.length - oldBytes.length + newBytes.length ];

        System.arraycopy( chars, 0, temp, 0, index );
        System.arraycopy( newBytes, 0, temp, index, newBytes.length );
        System.arraycopy( chars, index + oldBytes.length, temp, index + newBytes.length, temp.length - ( index + newBytes.length) );

        chars = temp;
    }

    private int indexOf( byte[] data, int offset )
    {
        int i = offset;
        int match = 0;
        int index;

        while( i < chars.length )
        {
            if( chars[ i ] == data[ match ] )
            {
                match++;
                if( match >= data.length )
                    break;
            }
            else
            {
                // the next try starts one byte after the failed one's start
                i -= match;
                match = 0;
            }

            i++;
        }

        // On a full match i rests on the last matched byte, so subtracting length - 1 gives the
        // start; a scan that runs off the end yields -1.
        if( i >= chars.length )
            index = -1;
        else
            index = i - ( data.length - 1 );

        return index;
    }

}
