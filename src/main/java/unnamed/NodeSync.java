/*
 * Each update copies the transform of the Car at graph position node.index onto the node.
 */
package unnamed;

public final class NodeSync extends Entity {

    public SceneNode node;

    public final void release()
    {
        
    }

    public final void update()
    {
        Car car = Globals.graph.getNode(node.index );
        node.setTransform( car.transform );
    }
}
