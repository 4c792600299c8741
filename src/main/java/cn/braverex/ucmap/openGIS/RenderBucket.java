package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Matrix;

/** Render bucket: one kind of drawing at one level, chained through next. */
abstract class RenderBucket {
	RenderBucket next;
	/** vertex offset of texture buckets */
	int vertexOffset;
	int level;

	/** turns the collected items into drawable form (text to bitmaps, symbols to textures) */
	void prepare() {
	}

	void clear() {
	}

	/**
	 * Paints the bucket. m maps buffer coordinates to screen pixels; scale is the zoom of the frame
	 * over the zoom the bucket was built at.
	 */
	void paint(Canvas canvas, Matrix m, float scale) {
	}

	static android.graphics.Path path(java.util.List<float[]> parts, boolean[] closed, Matrix m) {
		android.graphics.Path p = new android.graphics.Path();
		for (int i = 0; i < parts.size(); i++) {
			float[] pts = parts.get(i);
			if (pts.length < 2)
				continue;
			p.moveTo(pts[0], pts[1]);
			for (int k = 2; k + 1 < pts.length; k += 2)
				p.lineTo(pts[k], pts[k + 1]);
			if (closed != null && closed[i])
				p.close();
		}
		p.transform(m);
		return p;
	}
}
