package unnamed;

public final class Transform2D {

	public float posX = 0.f;
	public float posY = 0.f;

	/**
	 * Scale and radius start at zero; setCenter never changes them.
	 */
	public float scaleX = 0.f;
	public float radius = 0.f;

	public final void setCenter(final float x, final float y) {
		posX = x;
		posY = y;
	}
}
