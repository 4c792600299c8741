package cn.braverex.ucmap.openGIS;

/**
 * Map position: x and y are normalised world coordinates (MapSettings.toPixelX/Y), zoom is the
 * scale (2^level), angle the rotation in degrees and tilt in degrees. The map-unit accessors keep
 * the y-first order of the API: getX() is the first slot (y), getY() the second (x).
 */
final class MapState {
	public double x = 0.5;
	public double y = 0.5;
	public double zoom = 1;
	public float angle;
	public float tilt;

	public MapState() {
	}

	/** first = y, second = x, both in map units. */
	public MapState(double first, double second, double scale) {
		y = MapSettings.toPixelY(first);
		x = MapSettings.toPixelX(second);
		zoom = scale;
	}

	/** Map y (the first slot). */
	public double getX() {
		return MapSettings.fromPixelY(y);
	}

	/** Map x (the second slot). */
	public double getY() {
		return MapSettings.fromPixelX(x);
	}

	public double getScale() {
		return zoom;
	}

	public int getLevel() {
		return (int) Math.floor(Math.log(zoom) / Math.log(2) + 1e-9);
	}

	public void setZoom(int level) {
		zoom = Math.pow(2, level);
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public void setTilt(float tilt) {
		this.tilt = tilt;
	}

	/** Copies another position. */
	void copyFrom(MapState o) {
		x = o.x;
		y = o.y;
		zoom = o.zoom;
		angle = o.angle;
		tilt = o.tilt;
	}

	/** Sets the scale. */
	void setScale(double scale) {
		zoom = scale;
	}

	@Override
	public String toString() {
		return "[x=" + x + ", y=" + y + ", zoom=" + zoom + ", angle=" + angle + ", tilt=" + tilt + "]";
	}
}
