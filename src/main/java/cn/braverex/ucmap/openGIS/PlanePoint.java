package cn.braverex.ucmap.openGIS;

/**
 * A point on a plane: screen pixels or map units.
 */
final class PlanePoint {
	public double x;
	public double y;

	public PlanePoint() {
	}

	public PlanePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public String toString() {
		return "[" + x + ", " + y + "]";
	}
}
