package cn.braverex.ucmap.openGIS;

/**
 * Axis-aligned box: 驶 = xmin, 始 = xmax, 式 = ymin, 示 = ymax.
 */
final class z {
	public double 驶, 始, 式, 示;

	z() {
	}

	z(double xmin, double ymin, double xmax, double ymax) {
		驶 = xmin;
		式 = ymin;
		始 = xmax;
		示 = ymax;
	}

	/**
	 * Converts the box from normalised world coordinates to map units in place. Normalised y
	 * grows downwards, so the map y bounds swap.
	 */
	void 驶() {
		double xmin = MapSettings.fromPixelX(驶), xmax = MapSettings.fromPixelX(始);
		double ymin = MapSettings.fromPixelY(示), ymax = MapSettings.fromPixelY(式);
		驶 = xmin;
		始 = xmax;
		式 = ymin;
		示 = ymax;
	}

	/** True when the two boxes overlap (touching counts). */
	boolean 驶(z o) {
		return !(驶 > o.始 || 始 < o.驶 || 式 > o.示 || 示 < o.式);
	}

	@Override
	public String toString() {
		return "[" + 驶 + ", " + 式 + ", " + 始 + ", " + 示 + "]";
	}
}
