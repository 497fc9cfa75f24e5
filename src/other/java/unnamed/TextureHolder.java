/*
 * Pairs a micro3d Texture, replaced on each load call through Input.textures by id, with an
 * Effect3D built once at construction.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class TextureHolder {
    public Texture texture;
    public Effect3D effect;

    public TextureHolder() {
        effect = new Effect3D();
    }

    // loads the texture with the given id
    public final void load(long id) {
        texture = Input.textures.load(id);
    }
}
