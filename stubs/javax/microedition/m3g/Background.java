// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


/** Keeps the colour and the crop origin; image and image mode are not stored. */
public class Background extends Object3D {

	int color;
	private int cropX;
	private int cropY;

	public Background() {
	}

	public void setColor(int argb) {
		this.color = argb;
	}

	public void setImage(Image2D image) {
	}

	public void setImageMode(int modeX, int modeY) {
	}

	public void setCrop(int x, int y, int width, int height) {
		this.cropX = x;
		this.cropY = y;
	}

	public int getCropX() {
		return cropX;
	}

	public int getCropY() {
		return cropY;
	}
}
