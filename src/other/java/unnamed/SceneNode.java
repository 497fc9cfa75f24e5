/*
 * Scene graph node for the micro3d renderer, holding a float local matrix, children in a NodeList
 * and an optional Figure with its texture. updateTransform must run before render, because it
 * converts local into the fixed-point transform of this node and every descendant. render then
 * concatenates that transform with the layout's current one, draws the figure, and restores the
 * layout before visiting the children.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public class SceneNode {
    private SceneNode parent = null;
    public NodeList children = new NodeList(10, 10);
    public Matrix4 local = new Matrix4();
    public byte layer;
    public Figure figure;
    public AffineTrans transform;
    public AffineTrans combinedTransform;
    public TextureHolder texture;
    public boolean visible;

    public SceneNode(){
        new Vector3();
        transform=new AffineTrans();
        combinedTransform = new AffineTrans();
        visible=true;
    }


    public SceneNode(Figure figure){
        new Vector3();
        this.figure=figure;
        transform=new AffineTrans();
        combinedTransform = new AffineTrans();
        texture=new TextureHolder();
        visible=true;
    }
    
    /**
     * Copies all sixteen elements, so later changes to m do not reach this node.
     */
    public final void setLocal(Matrix4 m) {
        local.m00 = m.m00;
        local.m01 = m.m01;
        local.m02 = m.m02;
        local.m03 = m.m03;
        local.m10 = m.m10;
        local.m11 = m.m11;
        local.m12 = m.m12;
        local.m13 = m.m13;
        local.m20 = m.m20;
        local.m21 = m.m21;
        local.m22 = m.m22;
        local.m23 = m.m23;
        local.m30 = m.m30;
        local.m31 = m.m31;
        local.m32 = m.m32;
        local.m33 = m.m33;
    }

    /**
     * setParent runs first, so a child that already has a parent throws before it is added.
     */
    public void addChild(SceneNode child) {
        child.setParent(this);
        children.add(child);
    }

    public final void removeChild(SceneNode child) {
        for (int i = 0; i < children.count; i++) {
            SceneNode node;
            // Matches by identity, not by equals.
            if ((node = (SceneNode) children.get(i)) == child) {
                node.setParent(null);
                children.removeAt(i);
            }
        }
    }
    
    public final void setParent(SceneNode parent) {
        // Only giving an already parented node a second parent throws; setParent(null) always
        // clears the parent.
        if ((this.parent != null) && (parent != null)) {
            throw new IllegalArgumentException("crlNode already has a parent");
        }
        this.parent = parent;
    }

    public final int childCount() {
        return children.count;
    }

    public final SceneNode getChild(int i) {
        return (SceneNode) children.get(i);
    }

    public void setTranslation(float x, float y, float z)
    {
    	local.setTranslation(x, y, z);
    }
    
    /**
     * The translation is read from the fourth column of local.
     */
    public final void getTranslation(Vector3 out)
    {
        out.x=local.m03;
        out.y=local.m13;
        out.z=local.m23;
    }

	public final void setRotation(float angle,float ax,float ay,float az){
		local.setRotation(angle,ax,ay,az);
	}

	public void updateTransform(){
		// Only the translation column is scaled by Input.scale; the rotation part is converted
		// unchanged.
		transform.set(FixedPoint.fromFloat(local.m00), FixedPoint.fromFloat(local.m01), FixedPoint.fromFloat(local.m02), FixedPoint.fromFloat(Input.scale*local.m03), 
					  FixedPoint.fromFloat(local.m10), FixedPoint.fromFloat(local.m11), FixedPoint.fromFloat(local.m12), FixedPoint.fromFloat(Input.scale*local.m13), 
					  FixedPoint.fromFloat(local.m20), FixedPoint.fromFloat(local.m21), FixedPoint.fromFloat(local.m22), FixedPoint.fromFloat(Input.scale*local.m23));
		if(figure!=null&&texture!=null){
			Texture texture;
			if((texture=this.texture.texture)!=null){
				// The figure takes the holder's texture once, and only while the figure has none.
				if(figure.getTexture()==null){
					figure.setTexture(texture);
				}
			}
		}
		for(int i=0;i<children.count;i++){
			((SceneNode)children.get(i)).updateTransform();
		}
	}

    public void render(Graphics3D g, FigureLayout layout){
        AffineTrans oldLayoutAffineTrans = layout.getAffineTrans();
        combinedTransform.mul(oldLayoutAffineTrans, transform);
        layout.setAffineTrans(combinedTransform);

        renderSelf(g, layout);

        // The layout is restored before the children, so each child combines its own transform
        // with the one in place when this node was entered.
        layout.setAffineTrans(oldLayoutAffineTrans);

        renderChildren(g, layout);
    }

    private void renderChildren(Graphics3D g, FigureLayout layout){
        for(int i=0;i<children.count;i++){
            ((SceneNode)children.get(i)).render(g, layout);
        }
    }
   
    public void renderSelf(Graphics3D g, FigureLayout layout){
        // Hidden nodes and nodes without a figure draw nothing here, but render still visits their
        // children.
        if(figure!=null&&visible){
            g.renderFigure(figure,0,0,layout,texture.frame);
        }
    }
}
