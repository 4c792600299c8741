package cn.braverex.ucmap.openGIS;

/**
 * Screen position of a gesture, in view pixels.
 */
final class GestureEvent {
	private final float x;
	private final float y;

	GestureEvent(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** x in pixels. */
	float getX() {
		return x;
	}

	/** y in pixels. */
	float getY() {
		return y;
	}
}
