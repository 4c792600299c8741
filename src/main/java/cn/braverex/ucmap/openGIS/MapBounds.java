package cn.braverex.ucmap.openGIS;

/**
 * A box in map units, y before x for each corner.
 */
final class MapBounds {
	final double minY, minX, maxY, maxX;

	MapBounds(double minY, double minX, double maxY, double maxX) {
		this.minY = minY;
		this.minX = minX;
		this.maxY = maxY;
		this.maxX = maxX;
	}
}
