/*
 * Keeps Camera3D nodes in a NodeList. updateItems calls reset on each non-null node, and
 * disposeItems calls release on each, then clears and drops the list, so init must run again
 * before add or updateItems.
 */
package unnamed;

public final class SceneList
        extends Service {

    private NodeList nodes;

    public final int init() {
        nodes = new NodeList();

        return 0;
    }

    public final int disposeItems() {
        int n = nodes.size;
        Camera3D node;
        for (int i = 0; i < n; i++) {
            if ((node = (Camera3D) nodes.get(i)) != null) {
                node.release();
            }
        }
        nodes.clear();
        nodes = null;

        return 0;
    }

    public final int updateItems() {
        int n = nodes.size;
        for (int i = 0; i < n; i++) {
            Camera3D node;
            if ((node = (Camera3D) nodes.get(i)) != null) {
                node.reset();
            }
        }
        return 0;
    }

    public final int add(Camera3D node) {
        nodes.add(node);
        return 0;
    }
}
