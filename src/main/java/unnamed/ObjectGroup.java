/*
 * A LoadAction that calls update on each member Entity in insertion order when executed; the
 * members start with capacity 8 and grow by 8.
 */
package unnamed;

public class ObjectGroup extends LoadAction {

    private ObjectList members;

    public ObjectGroup()
    {
        members = new ObjectList( 8, 8 );
    }

    public final void execute()
    {
        int c = members.size;

        for (int i = 0; i < c; i++) {

            ( ( Entity ) members.get(i) ).update();
        }
    }

    public final void add(Entity entity)
    {
        members.add(entity);
    }

    public final void remove(Entity entity)
    {
        members.remove(entity);
    }
}
