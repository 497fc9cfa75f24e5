package unnamed;

import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class RenderLayer extends SceneNode {
    public Renderer renderer;
    public Camera3D camera;

    // draws through the renderer when one is set
    public final void render(Graphics3D g, int x, int y, int w, int h) {
        // With no renderer set, nothing is drawn; camera is not read here.
        if (renderer != null) {
            renderer.render(g, x, y, w, h);
        }
    }
}
