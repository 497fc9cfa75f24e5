/*
 * A growable array list of non-null objects. add appends and grows capacity by a fixed step when
 * full, get checks the index against size, and remove deletes the first element equal to the
 * argument by shifting later ones left. size is a public field counting elements, not capacity.
 */
package unnamed;

public final class ObjectList {

    public int size;

    private Object[] elements;
    private int growth;

    public ObjectList()
    {
        // Default capacity is 32, growing by 32 each time it fills.
        this( 32, 32 );
    }

    public ObjectList( int initialCapacity, int growthAmount )
    {
        elements = new Object[ initialCapacity ];
        growth = growthAmount;
    }

    public final Object get( int index )
    {
        if( index < 0 || index >= size )
            throw new IndexOutOfBoundsException( "the index ["
                + index + "] is not valid for this list with the size [" + size + "].");
        return elements[ index ];
    }

    public final boolean remove( Object object )
    {


        if( object == null )
            throw new IllegalArgumentException( "crlArrayList cannot contain null." );

        int elementLocation = -1;

        for( int i = 0; i < size; i++ )
        {
            Object element = elements[ i ];
            // Matching uses equals, so among equal but distinct elements the earliest is removed.
            if( element.equals( object ) )
            {
                elementLocation = i;
                break;
            }
        }

        if( elementLocation == -1 )
             return false;

        for( int i = elementLocation + 1; i < size ; i++ )
            elements[ i - 1 ] = elements[ i ];

        // After the shift, only indices below the new size are readable through get.
        size--;
        return true;
    }


    public final void clear()
    {
        for( int i = 0; i < size; i++ )
            elements[ i ] = null;

        size = 0;
    }

    public final void add( Object object )
    {
        if( object == null )
            throw new IllegalArgumentException("crlArrayList cannot contain null." );

        if( size >= elements.length )
            grow();

        elements[ size ] = object;

        size++;
    }

    private void grow()
    {
        int oldCapacity = elements.length;
        int newCapacity = oldCapacity + growth;

        // A growth of 0 would leave the capacity unchanged, so it is raised by one; capacity 32
        // with growth 0 becomes 33.
        if( newCapacity == oldCapacity )
            newCapacity++;

        Object newElements[] = new Object[ newCapacity ];
        System.arraycopy( elements, 0, newElements, 0, size );
        elements = newElements;
    }
}
