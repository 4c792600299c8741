package cn.braverex.ucmap.openGIS;

/** Clip box in buffer coordinates: geometries wholly outside it are dropped. */
class ClipBox {
	final float xmin, ymin, xmax, ymax;

	ClipBox(float xmin, float ymin, float xmax, float ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	/** true when some part of the buffer's bounding box lies inside the clip box */
	boolean clip(GeometryBuffer geom) {
		int n = geom.pointPos;
		if (n == 0)
			return false;
		float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
		for (int i = 0; i < n; i += 2) {
			x0 = Math.min(x0, geom.coords[i]);
			x1 = Math.max(x1, geom.coords[i]);
			y0 = Math.min(y0, geom.coords[i + 1]);
			y1 = Math.max(y1, geom.coords[i + 1]);
		}
		return x1 >= xmin && x0 <= xmax && y1 >= ymin && y0 <= ymax;
	}
}
