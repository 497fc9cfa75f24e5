/*
 * Adds nothing to SceneNode; instances behave as plain nodes.
 */
package unnamed;

public final class MeshNode extends SceneNode {

}
