package cn.braverex.ucmap.openGIS;

/**
 * Which touch gestures may change the map. Zooming is always allowed.
 */
final class Gestures {
	private volatile boolean rotation = true, tilt = true, move = true;

	public void setRotation(boolean enable) {
		rotation = enable;
	}

	public boolean isRotation() {
		return rotation;
	}

	public void setTilt(boolean enable) {
		tilt = enable;
	}

	public boolean isTilt() {
		return tilt;
	}

	public void setMove(boolean enable) {
		move = enable;
	}

	public boolean isMove() {
		return move;
	}
}
