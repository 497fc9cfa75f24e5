/*
 * Keeps a growable list of LoadAction actors and runs each one's execute once per updateAll, in
 * insertion order. init creates the list and must come before add or updateAll; release clears the
 * list and drops it.
 */
package unnamed;

public final class ActorManager extends ManagerBase {

    private ObjectList actors;

    public final int init( int maxActors, int growAmount )
    {
        state = 1;
        actors = new ObjectList( maxActors, growAmount );
        state = 2;
        return 0;
    }

    public final int release()
    {
        state = 5;
        actors.clear();
        actors = null;
        state = 0;
        return 0;
    }

    public final int updateAll()
    {
        // Size is read once, so actors added during this pass first run on the next pass.
        int c = actors.size;

        for( int i = 0; i < c; i++ )
        {
            LoadAction actor;
            if( ( actor = ( LoadAction ) actors.get( i ) ) != null )
                actor.execute();
        }
        return 0;
    }

    public final int add( LoadAction action )
    {
        actors.add( action );
        return 0;
    }
}
