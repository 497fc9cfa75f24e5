// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


public class Appearance extends Object3D {

	private CompositingMode compositingMode;
	private Material material;
	private final Texture2D[] textures = new Texture2D[2];

	public Appearance() {
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public Material getMaterial() {
		return material;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	Object3D findReferenced(int userID) {
		for (int i = 0; i < textures.length; i++) {
			Object3D o = find(textures[i], userID);
			if (o != null) {
				return o;
			}
		}
		Object3D o = find(material, userID);
		return o != null ? o : find(compositingMode, userID);
	}
}
