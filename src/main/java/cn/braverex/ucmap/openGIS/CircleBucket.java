/*
 * Collects point coordinates from geometry buffers as x,y pairs and draws each pair as a circle.
 * addCircle appends pairs, and clear resets the count but keeps the array. paint maps the pairs
 * through the matrix and draws a fill, plus an outline when the stroke width is positive.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Matrix;

/** Circle bucket: point symbols drawn as filled, outlined circles. */
class CircleBucket extends RenderBucket {
	CircleStyle circleStyle;
	float[] points = new float[16];
	int count;

	/** adds every point of the buffer */
	void addCircle(GeometryBuffer geom) {
		int n = geom.pointPos;
		for (int i = 0; i + 1 < n; i += 2) {
			// Doubles the array when it is full, so 16 floats grow to 32 on the ninth point.
			if (count + 2 > points.length)
				points = java.util.Arrays.copyOf(points, points.length * 2);
			points[count++] = geom.coords[i];
			points[count++] = geom.coords[i + 1];
		}
	}

	@Override
	void clear() {
		count = 0;
	}

	@Override
	void paint(Canvas canvas, Matrix m, float scale) {
		if (circleStyle == null || count == 0)
			return;
		// A copy is mapped so the stored buffer coordinates stay unchanged.
		float[] screen = java.util.Arrays.copyOf(points, count);
		m.mapPoints(screen);
		float r = circleStyle.scaleRadius ? circleStyle.radius * scale : circleStyle.radius;
		android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		fill.setColor(circleStyle.fillColor);
		android.graphics.Paint line = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		line.setStyle(android.graphics.Paint.Style.STROKE);
		line.setColor(circleStyle.strokeColor);
		line.setStrokeWidth(circleStyle.strokeWidth);
		for (int i = 0; i < count; i += 2) {
			canvas.drawCircle(screen[i], screen[i + 1], r, fill);
			if (circleStyle.strokeWidth > 0)
				canvas.drawCircle(screen[i], screen[i + 1], r, line);
		}
	}
}
