/*
 * Holds Group objects in a NodeList and calls update on each by index. init must run before add or
 * updateAll, and after dispose the list is null until init runs again.
 */
package unnamed;

public final class ActorList extends Service
{
    private NodeList nodes;
    
    public final int init(final int count, final int unitSize) {
        // state is 1 while the list is being built and 2 afterwards; dispose sets 5, then 0.
        this.state = 1;
        this.nodes = new NodeList(count, unitSize);
        this.state = 2;
        return 0;
    }

    public final int dispose() {
        this.state = 5;
        this.nodes.clear();
        this.nodes = null;
        this.state = 0;
        return 0;
    }
    
    public final int updateAll() {
        // The size is read once before the loop, and null slots are skipped.
        for (int count = this.nodes.size, i = 0; i < count; ++i) {
            Group group;
            if ((group = (Group)this.nodes.get(i)) != null) {
                group.update();
            }
        }
        return 0;
    }
    
    public final int add(final Group o) {
        this.nodes.add(o);
        return 0;
    }
}
