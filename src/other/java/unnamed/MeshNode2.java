package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * A scene node holding the arguments for a single Graphics3D.renderPrimitives call.
 */
public class MeshNode2
        extends SceneNode {
    public Texture texture;
    public int primitiveOffset;
    public int primitiveCount;
    public FigureLayout layout;
    public Effect3D effect;
    public int indexOffset;
    public int indexCount;
    public int[] vertexIndices;
    public int[] textureIndices;
    public int[] normalIndices;
    public int[] colorIndices;

    public MeshNode2(Texture texture, int primitiveOffset, int primitiveCount,
            FigureLayout layout, Effect3D effect, int indexOffset, int indexCount,
            int[] vertexIndices, int[] textureIndices, int[] normalIndices,
            int[] colorIndices) {
        kind = 1;

        init(texture, primitiveOffset, primitiveCount, layout, effect, indexOffset,
                indexCount, vertexIndices, textureIndices, normalIndices, colorIndices);
    }

    /**
     * All fields stay null or zero until init is called.
     */
    public MeshNode2() {
        kind = 1;
    }

    /**
     * The index arrays are stored by reference, so later edits by the caller show up at render
     * time.
     */
    public final void init(Texture texture, int primitiveOffset,
            int primitiveCount, FigureLayout layout, Effect3D effect,
            int indexOffset, int indexCount, int[] vertexIndices,
            int[] textureIndices, int[] normalIndices, int[] colorIndices) {
        this.texture = texture;
        this.primitiveOffset = primitiveOffset;
        this.primitiveCount = primitiveCount;
        this.layout = layout;
        this.effect = effect;
        this.indexOffset = indexOffset;
        this.indexCount = indexCount;
        this.vertexIndices = vertexIndices;
        this.textureIndices = textureIndices;
        this.normalIndices = normalIndices;
        this.colorIndices = colorIndices;
    }

    /**
     * This draws with the layout passed in, not the layout field. Invisible nodes draw nothing.
     */
    public final void renderSelf(Graphics3D graphics3d,
            FigureLayout figureLayout) {
        if (visible) {
            graphics3d.renderPrimitives(texture, primitiveOffset, primitiveCount, figureLayout,
                    effect, indexOffset, indexCount, vertexIndices, textureIndices, normalIndices,
                    colorIndices);
        }
    }
}
