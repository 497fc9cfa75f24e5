// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


import javax.microedition.lcdui.Image;

/** Keeps format and size only; no pixels. */
public class Image2D extends Object3D {

	public static final int RGB = 99;

	final int format;
	final int width;
	final int height;

	public Image2D(int format, int width, int height) {
		this.format = format;
		this.width = width;
		this.height = height;
	}

	/** image is an lcdui Image. */
	public Image2D(int format, Object image) {
		this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
	}
}
