package cn.braverex.ucmap.openGIS;

/**
 * Viewport: the position shown and the view size. The view centre shows pos; one normalised unit
 * is pos.zoom * do_.藥 pixels, turned clockwise by pos.angle degrees.
 */
class eb {
	final MapState pos = new MapState();
	int width, height;
	public double minScale = 1;
	public double maxScale = 1 << 30;

	eb() {
	}

	synchronized void set(MapState p, int w, int h) {
		pos.驶(p);
		width = w;
		height = h;
	}

	/** A copy taken under this viewport's lock. */
	synchronized eb 驶() {
		eb c = new eb();
		c.set(pos, width, height);
		c.minScale = minScale;
		c.maxScale = maxScale;
		return c;
	}

	/** Fills the position shown. */
	synchronized boolean 示(MapState out) {
		out.驶(pos);
		return true;
	}

	private double scale() {
		return pos.zoom * do_.藥;
	}

	/** Normalised map coordinates to screen pixels (relative to the view centre if asked). */
	synchronized void fromMap(double nx, double ny, boolean relative, PlanePoint out) {
		double dx = (nx - pos.x) * scale(), dy = (ny - pos.y) * scale();
		double r = Math.toRadians(pos.angle), c = Math.cos(r), s = Math.sin(r);
		out.x = dx * c - dy * s + (relative ? 0 : width / 2.0);
		out.y = dx * s + dy * c + (relative ? 0 : height / 2.0);
	}

	/** Screen pixels to normalised map coordinates, in out.x / out.y. */
	synchronized void toNormal(double sx, double sy, PlanePoint out) {
		double rx = sx - width / 2.0, ry = sy - height / 2.0;
		double r = Math.toRadians(pos.angle), c = Math.cos(r), s = Math.sin(r);
		out.x = pos.x + (rx * c + ry * s) / scale();
		out.y = pos.y + (-rx * s + ry * c) / scale();
	}

	/** Screen pixels to map units (y first). */
	MapPixel toMap(float sx, float sy) {
		PlanePoint p = new PlanePoint();
		toNormal(sx, sy, p);
		return new MapPixel(MapSettings.fromPixelY(p.y), MapSettings.fromPixelX(p.x));
	}

	/** The normalised box holding the view, widened by expand pixels; NaN before layout. */
	synchronized z 驶(z reuse, int expand) {
		z box = reuse != null ? reuse : new z();
		if (width <= 0 || height <= 0) {
			box.驶 = box.始 = box.式 = box.示 = Double.NaN;
			return box;
		}
		box.驶 = box.式 = Double.MAX_VALUE;
		box.始 = box.示 = -Double.MAX_VALUE;
		PlanePoint p = new PlanePoint();
		for (int i = 0; i < 4; i++) {
			toNormal((i & 1) == 0 ? -expand : width + expand, (i & 2) == 0 ? -expand : height + expand, p);
			box.驶 = Math.min(box.驶, p.x);
			box.始 = Math.max(box.始, p.x);
			box.式 = Math.min(box.式, p.y);
			box.示 = Math.max(box.示, p.y);
		}
		return box;
	}

	/**
	 * The four view corners (widened by add pixels) relative to the position, in unrotated
	 * pixels at the current scale: x0,y0 .. x3,y3.
	 */
	synchronized void 驶(float[] box, float add) {
		double r = Math.toRadians(pos.angle), c = Math.cos(r), s = Math.sin(r);
		for (int i = 0; i < 4; i++) {
			double rx = ((i & 1) == 0 ? -add : width + add) - width / 2.0;
			double ry = ((i & 2) == 0 ? -add : height + add) - height / 2.0;
			box[2 * i] = (float) (rx * c + ry * s);
			box[2 * i + 1] = (float) (-rx * s + ry * c);
		}
	}
}
