/*
 * Holds one batch of arguments for the MascotCapsule Graphics3D.renderPrimitives call as a scene
 * node, so the batch can be drawn again each frame. The values are set through either constructor
 * or through init, and renderSelf passes them unchanged to the renderer.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public class PrimitiveNode
        extends SceneNode {
    public Texture texture;
    public int x;
    public int y;
    public FigureLayout layout;
    public Effect3D effect;
    public int command;
    public int numPrimitives;
    public int[] vertexCoords;
    public int[] normals;
    public int[] textureCoords;
    public int[] colors;

    public PrimitiveNode(Texture texture, int x, int y,
            FigureLayout layout, Effect3D effect, int command, int numPrimitives,
            int[] vertexCoords, int[] normals, int[] textureCoords,
            int[] colors) {
        // Both constructors set this, so a node built empty and filled later by init has the same
        // kind as one built with arguments.
        kind = 1;

        init(texture, x, y, layout, effect, command,
                numPrimitives, vertexCoords, normals, textureCoords, colors);
    }

    /**
     * Until init runs, the texture, layout, effect and arrays stay null and the counts stay zero.
     */
    public PrimitiveNode() {
        kind = 1;
    }

    /**
     * The arrays are stored by reference, so later edits by the caller show up at render
     * time.
     */
    public final void init(Texture texture, int x,
            int y, FigureLayout layout, Effect3D effect,
            int command, int numPrimitives, int[] vertexCoords,
            int[] normals, int[] textureCoords, int[] colors) {
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.layout = layout;
        this.effect = effect;
        this.command = command;
        this.numPrimitives = numPrimitives;
        this.vertexCoords = vertexCoords;
        this.normals = normals;
        this.textureCoords = textureCoords;
        this.colors = colors;
    }

    /**
     * Draws with the layout given by the caller, not the stored layout field, and draws nothing
     * while visible is false.
     */
    public final void renderSelf(Graphics3D graphics3d,
            FigureLayout figureLayout) {
        if (visible) {
            graphics3d.renderPrimitives(texture, x, y, figureLayout,
                    effect, command, numPrimitives, vertexCoords, normals, textureCoords,
                    colors);
        }
    }
}
