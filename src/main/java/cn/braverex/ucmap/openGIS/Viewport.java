package cn.braverex.ucmap.openGIS;

import android.graphics.Matrix;

/**
 * Viewport: the position shown and the view size. The view centre shows pos; one normalised unit
 * is pos.zoom * TileKey.tileSize pixels, turned clockwise by pos.angle degrees, and the plane leans back by
 * pos.tilt degrees (at most 65) about the horizontal axis through the view centre, its far side
 * at the top, as a camera twice the view's size away sees it.
 */
class Viewport {
	final MapState pos = new MapState();
	int width, height;
	/** the lean, from the flat turned view to the screen, and back */
	final Matrix lean = new Matrix(), back = new Matrix();
	private final float[] xy = new float[2];
	/** pixels per normalised unit, and the turn's cosine and sine, taken from pos in set() */
	private double scale, cos, sin;
	public double minScale = 1;
	public double maxScale = 1 << 30;

	Viewport() {
	}

	synchronized void set(MapState p, int w, int h) {
		pos.copyFrom(p);
		width = w;
		height = h;
		scale = p.zoom * TileKey.tileSize;
		cos = Math.cos(Math.toRadians(p.angle));
		sin = Math.sin(Math.toRadians(p.angle));
		// a perspective: y' = y cos t, depth y sin t towards the top, seen from a distance d
		double t = Math.toRadians(Math.max(0, Math.min(65, p.tilt))), d = 2 * Math.max(1, Math.max(w, h));
		lean.setValues(new float[] { 1, 0, 0, 0, (float) Math.cos(t), 0, 0, (float) (-Math.sin(t) / d), 1 });
		lean.preTranslate(-w / 2f, -h / 2f);
		lean.postTranslate(w / 2f, h / 2f);
		lean.invert(back);
	}

	/** maps x, y through m into out, unless the plane lies flat */
	private void map(Matrix m, double x, double y, PlanePoint out) {
		out.x = x;
		out.y = y;
		if (pos.tilt <= 0)
			return;
		xy[0] = (float) x;
		xy[1] = (float) y;
		m.mapPoints(xy);
		out.x = xy[0];
		out.y = xy[1];
	}

	/** A copy taken under this viewport's lock. */
	synchronized Viewport copy() {
		Viewport c = new Viewport();
		c.set(pos, width, height);
		c.minScale = minScale;
		c.maxScale = maxScale;
		return c;
	}

	/** Fills the position shown. */
	synchronized boolean getPosition(MapState out) {
		out.copyFrom(pos);
		return true;
	}

	/** Normalised map coordinates to screen pixels (relative to the view centre if asked). */
	synchronized void fromMap(double nx, double ny, boolean relative, PlanePoint out) {
		double dx = (nx - pos.x) * scale, dy = (ny - pos.y) * scale;
		map(lean, dx * cos - dy * sin + width / 2.0, dx * sin + dy * cos + height / 2.0, out);
		out.x -= relative ? width / 2.0 : 0;
		out.y -= relative ? height / 2.0 : 0;
	}

	/** Screen pixels to normalised map coordinates, in out.x / out.y. */
	synchronized void toNormal(double sx, double sy, PlanePoint out) {
		map(back, sx, sy, out);
		double rx = out.x - width / 2.0, ry = out.y - height / 2.0;
		out.x = pos.x + (rx * cos + ry * sin) / scale;
		out.y = pos.y + (-rx * sin + ry * cos) / scale;
	}

	/** Screen pixels to map units (y first). */
	MapPixel toMap(float sx, float sy) {
		PlanePoint p = new PlanePoint();
		toNormal(sx, sy, p);
		return new MapPixel(MapSettings.fromPixelY(p.y), MapSettings.fromPixelX(p.x));
	}

	/** The normalised box holding the view, widened by expand pixels; NaN before layout. */
	synchronized BBox getBBox(BBox reuse, int expand) {
		BBox box = reuse != null ? reuse : new BBox();
		if (width <= 0 || height <= 0) {
			box.minX = box.maxX = box.minY = box.maxY = Double.NaN;
			return box;
		}
		box.minX = box.minY = Double.MAX_VALUE;
		box.maxX = box.maxY = -Double.MAX_VALUE;
		PlanePoint p = new PlanePoint();
		for (int i = 0; i < 4; i++) {
			toNormal((i & 1) == 0 ? -expand : width + expand, (i & 2) == 0 ? -expand : height + expand, p);
			box.minX = Math.min(box.minX, p.x);
			box.maxX = Math.max(box.maxX, p.x);
			box.minY = Math.min(box.minY, p.y);
			box.maxY = Math.max(box.maxY, p.y);
		}
		return box;
	}

	/**
	 * The four view corners (widened by add pixels) relative to the position, in unrotated
	 * pixels at the current scale: x0,y0 .. x3,y3.
	 */
	synchronized void getCorners(float[] box, float add) {
		PlanePoint p = new PlanePoint();
		for (int i = 0; i < 4; i++) {
			toNormal((i & 1) == 0 ? -add : width + add, (i & 2) == 0 ? -add : height + add, p);
			box[2 * i] = (float) ((p.x - pos.x) * scale);
			box[2 * i + 1] = (float) ((p.y - pos.y) * scale);
		}
	}
}
