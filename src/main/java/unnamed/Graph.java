/*
 * Owns a list of Car objects built from scene nodes, plus a flat boolean matrix of pairwise flags
 * between them. addNode wraps each SceneNode in a new Car and increments the static nodeCount.
 * updateAll first sets every flag back to true, then steps every car by Globals.frameTime. So a
 * flag cleared through setEdge lasts only until the next updateAll.
 */
package unnamed;

public final class Graph extends ManagerBase {

    public static int nodeCount = 0;
    
    private ObjectList nodes;

    public boolean[] edges;

    public final int init( int maxNodes, int growAmount )
    {
        nodes = new ObjectList( maxNodes, growAmount );
        edges = new boolean[ maxNodes * maxNodes ];

        for( int i = 0; i < edges.length; i++ )
            edges[ i ] = true;

        return 0;
    }

    public final int release()
    {
        int c = nodes.size;
        for( int i = 0; i < c; i++)
        {
            Car car;
            if( ( car = ( Car ) nodes.get( i ) ) != null )
                car.release();
        }
        // Cars are released before clearNodes empties the list and resets the shared nodeCount to
        // 0.
        clearNodes();
        nodes = null;
        return 0;
    }

    public final int updateAll()
    {
        boolean[] e = edges;
        float timeStep = Globals.frameTime;
        int c = nodes.size;

        for( int i = 0; i < e.length; i++ )
            e[ i ] = true;

        for( int i = 0; i < c; i++ )
        {
            Car car;
            if( ( car = ( Car ) nodes.get( i ) ) != null )
                car.update( timeStep );
        }
        return 0;
    }

    public final boolean hasEdge( int n0, int n1 )
    {
        // Returns false only when both directions are false. The row width is nodeCount, so with 4
        // nodes the pair (1,2) checks indices 6 and 9.
        if( !edges[ n0 * nodeCount + n1 ] && !edges[ n1 * nodeCount + n0 ] )
            return false;
        else
            return true;
    }

    // edges are stored symmetrically
    public final void setEdge( int n0, int n1, boolean state )
    {
        edges[ n1 * nodeCount + n0 ] = edges[ n0 * nodeCount + n1 ] = state;
    }

    public final int addNode( SceneNode node )
    {
        Car car = new Car();
        car.setup( node );
        nodes.add( car );
        nodeCount++;
        return 0;
    }

    public final Car getNode( int index )
    {
        return ( Car ) nodes.get( index );
    }

    private int clearNodes()
    {
        nodes.clear();
        nodeCount = 0;
        return 0;
    }
}
