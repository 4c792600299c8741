package cn.braverex.ucmap.openGIS;

/**
 * Screen position of a gesture, in view pixels.
 */
final class ca {
	private final float x;
	private final float y;

	ca(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** x in pixels. */
	float 始() {
		return x;
	}

	/** y in pixels. */
	float 式() {
		return y;
	}
}
