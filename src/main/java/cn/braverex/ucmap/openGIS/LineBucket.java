/*
 * Copies every part of a GeometryBuffer into its own float array, thinning points that lie near
 * the last kept one. paint then strokes all stored lines as one path with a single paint built
 * from lineStyle.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

/** Line bucket. */
class LineBucket extends RenderBucket {
	LineStyle lineStyle;
	/** points closer than this (buffer units) to the previous kept one are dropped */
	float dropDistance;
	/**
	 * Parallel to closed: entry i of each list describes the same line.
	 */
	final ArrayList<float[]> lines = new ArrayList<float[]>();
	final ArrayList<Boolean> closed = new ArrayList<Boolean>();

	void setDropDistance(float distance) {
		dropDistance = distance;
	}

	/** adds every part of the buffer as a line; closed parts are rings */
	void addLine(GeometryBuffer geom, boolean isClosed) {
		// off moves past each part's float count after the part is read; with index {6, 4}, part 0
		// spans floats 0 to 5 and part 1 spans floats 6 to 9.
		for (int p = 0, off = 0; p < geom.parts(); off += geom.index[p], p++) {
			int n = geom.index[p];
			float[] out = new float[n];
			int k = 0;
			for (int i = off; i < off + n; i += 2) {
				float x = geom.coords[i], y = geom.coords[i + 1];
				// The first and last points of a part are always kept. Other points are dropped
				// only when both axis gaps are under dropDistance, so a distance of 0 drops
				// nothing.
				if (k > 0 && i + 2 < off + n && Math.abs(x - out[k - 2]) < dropDistance
						&& Math.abs(y - out[k - 1]) < dropDistance)
					continue;
				out[k++] = x;
				out[k++] = y;
			}
			// At least two points, four floats, must remain, or the part is discarded.
			if (k >= 4) {
				lines.add(java.util.Arrays.copyOf(out, k));
				closed.add(isClosed);
			}
		}
	}

	@Override
	void clear() {
		lines.clear();
		closed.clear();
	}

	boolean[] closedFlags() {
		boolean[] c = new boolean[closed.size()];
		for (int i = 0; i < c.length; i++)
			c[i] = closed.get(i);
		return c;
	}

	android.graphics.Paint stroke(int color, float width) {
		android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		p.setStyle(android.graphics.Paint.Style.STROKE);
		p.setColor(color);
		p.setStrokeWidth(width);
		// A null cap falls back to BUTT.
		p.setStrokeCap(lineStyle.cap != null ? lineStyle.cap : android.graphics.Paint.Cap.BUTT);
		p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
		return p;
	}

	float width(float scale) {
		// Non-fixed widths follow the scale: a width of 2 at scale 1.5 strokes 3 px.
		return lineStyle.fixed ? lineStyle.width : lineStyle.width * scale;
	}

	@Override
	void paint(Canvas canvas, Matrix m, float scale) {
		if (lineStyle == null || lines.isEmpty())
			return;
		canvas.drawPath(path(lines, closedFlags(), m), stroke(lineStyle.color, width(scale)));
	}
}
