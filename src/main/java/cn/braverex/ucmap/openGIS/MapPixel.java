package cn.braverex.ucmap.openGIS;

/**
 * A map point in map units, y first: getX() is the first slot (y), getY() the second (x).
 */
final class MapPixel {
	private final double first;
	private final double second;

	public MapPixel(double first, double second) {
		this.first = first;
		this.second = second;
	}

	public double getX() {
		return first;
	}

	public double getY() {
		return second;
	}
}
