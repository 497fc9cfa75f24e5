package unnamed;

public final class Transform2D {

	public float posX = 0.f;
	public float posY = 0.f;

	/**
	 * Scale starts at zero; setPosition never changes it.
	 */
	public float scaleX = 0.f;
	public float scaleY = 0.f;

	public final void setPosition(final float posX_, final float posY_) {
		posX = posX_;
		posY = posY_;
	}
}
