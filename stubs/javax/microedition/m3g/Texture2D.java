// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


/** Blending and filtering are not stored. */
public class Texture2D extends Transformable {

	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FUNC_REPLACE = 228;

	private final Image2D image;

	public Texture2D(Image2D image) {
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}

	public void setBlending(int func) {
	}

	public void setFiltering(int levelFilter, int imageFilter) {
	}
}
