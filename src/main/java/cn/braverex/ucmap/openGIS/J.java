package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Matrix;

/** Circle bucket: point symbols drawn as filled, outlined circles. */
class J extends cv {
	L 驶;
	float[] points = new float[16];
	int count;

	/** adds every point of the buffer */
	void addCircle(ap geom) {
		int n = geom.pointPos;
		for (int i = 0; i + 1 < n; i += 2) {
			if (count + 2 > points.length)
				points = java.util.Arrays.copyOf(points, points.length * 2);
			points[count++] = geom.藦[i];
			points[count++] = geom.藦[i + 1];
		}
	}

	@Override
	void clear() {
		count = 0;
	}

	@Override
	void paint(Canvas canvas, Matrix m, float scale) {
		if (驶 == null || count == 0)
			return;
		float[] screen = java.util.Arrays.copyOf(points, count);
		m.mapPoints(screen);
		float r = 驶.scaleRadius ? 驶.radius * scale : 驶.radius;
		android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		fill.setColor(驶.fillColor);
		android.graphics.Paint line = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		line.setStyle(android.graphics.Paint.Style.STROKE);
		line.setColor(驶.strokeColor);
		line.setStrokeWidth(驶.strokeWidth);
		for (int i = 0; i < count; i += 2) {
			canvas.drawCircle(screen[i], screen[i + 1], r, fill);
			if (驶.strokeWidth > 0)
				canvas.drawCircle(screen[i], screen[i + 1], r, line);
		}
	}
}
