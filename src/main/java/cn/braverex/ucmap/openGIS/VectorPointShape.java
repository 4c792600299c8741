/*
 * Draws a point geometry as a filled circle of the style's radius in the fill colour at each of
 * its coordinates, then, when outline is above zero, a ring of that width in the stroke colour.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Paint.Style;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

/** Point drawable: a filled circle of the style's radius, with an outline ring. */
class VectorPointShape extends VectorShape {
	/** latitude (y) first */
	VectorPointShape(double lat, double lon, VectorStyle style) {
		// The coordinate is built as (lon, lat), so x holds longitude as Screen.at expects, even
		// though the constructor takes latitude first.
		super(GEOMETRY_FACTORY.createPoint(new Coordinate(lon, lat)), style);
	}

	void draw(Canvas canvas, android.graphics.Paint paint, VectorShapeLayer.Screen p) {
		VectorStyle st = shapeStyle;
		for (Coordinate c : shapeGeometry.getCoordinates()) {
			// Screen.at returns the same array on every call, so xy is used up before the next
			// coordinate is converted.
			float[] xy = p.at(c.x, c.y);
			// Fill style is set again per coordinate because the outline pass leaves the shared
			// paint in STROKE mode.
			paint.setStyle(Style.FILL);
			paint.setColor(st.fillColor);
			canvas.drawCircle(xy[0], xy[1], (float) st.radius, paint);
			if (st.outline > 0) {
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(st.outline);
				paint.setColor(st.strokeColor);
				canvas.drawCircle(xy[0], xy[1], (float) st.radius, paint);
			}
		}
	}
}
