/*
 * Strokes a line geometry as open paths in the style's stroke width, colour and cap, one path per
 * member geometry, with screen positions taken from the Screen converter through VectorShape.path.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Paint.Style;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;

/** Line drawable. */
class VectorLineShape extends VectorShape {
	VectorLineShape(LineString line, VectorStyle style) {
		super(line, style);
	}

	void draw(Canvas canvas, android.graphics.Paint paint, VectorShapeLayer.Screen p) {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(shapeStyle.strokeWidth);
		paint.setColor(shapeStyle.strokeColor);
		paint.setStrokeCap(shapeStyle.cap);
		// A plain LineString counts as one geometry in JTS, so the loop runs once; a multi-line
		// draws each member separately.
		for (int i = 0; i < shapeGeometry.getNumGeometries(); i++) {
			Geometry g = shapeGeometry.getGeometryN(i);
			canvas.drawPath(path(g.getCoordinates(), p, false), paint);
		}
	}
}
