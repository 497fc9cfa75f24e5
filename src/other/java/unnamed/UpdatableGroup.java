/*
 * A Group that also holds Updatable children in its own NodeList; updateAll calls update on each
 * in index order, and every child must be an Updatable for the cast.
 */
package unnamed;

public class UpdatableGroup
        extends Group {

    private NodeList children;

    public UpdatableGroup() {
        children = new NodeList(8, 8);
    }

    public final void updateAll() {
        int n = children.size;
        for (int i = 0; i < n; i++) {
            ((Updatable) children.get(i)).update();
        }
    }

    public final void add(Updatable child) {
        children.add(child);
    }

    public final void removeChild(Updatable child) {
        children.remove(child);
    }
}
