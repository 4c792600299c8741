package cn.braverex.ucmap.openGIS;

/**
 * Axis-aligned box.
 */
final class BBox {
	public double minX, maxX, minY, maxY;

	BBox() {
	}

	BBox(double xmin, double ymin, double xmax, double ymax) {
		minX = xmin;
		minY = ymin;
		maxX = xmax;
		maxY = ymax;
	}

	/**
	 * Converts the box from normalised world coordinates to map units in place. Normalised y
	 * grows downwards, so the map y bounds swap.
	 */
	void toMapUnits() {
		double xmin = MapSettings.fromPixelX(minX), xmax = MapSettings.fromPixelX(maxX);
		double ymin = MapSettings.fromPixelY(maxY), ymax = MapSettings.fromPixelY(minY);
		minX = xmin;
		maxX = xmax;
		minY = ymin;
		maxY = ymax;
	}

	/** True when the two boxes overlap (touching counts). */
	boolean overlaps(BBox o) {
		return !(minX > o.maxX || maxX < o.minX || minY > o.maxY || maxY < o.minY);
	}

	@Override
	public String toString() {
		return "[" + minX + ", " + minY + ", " + maxX + ", " + maxY + "]";
	}
}
