/*
 * Fills each polygon member with the even-odd rule, so interior rings added to the same path come
 * out as holes, then strokes the edge.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Paint.Style;
import android.graphics.Path;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

/** Polygon drawable: filled, holes left open, edge stroked. */
class VectorPolygonShape extends VectorShape {
	VectorPolygonShape(Polygon polygon, VectorStyle style) {
		super(polygon, style);
	}

	void draw(Canvas canvas, android.graphics.Paint paint, VectorShapeLayer.Screen p) {
		VectorStyle st = shapeStyle;
		// strokeWidth wins and outline is the fallback: strokeWidth 0 with outline 3 gives a 3 px
		// edge; both 0 draw the fill only.
		float edge = st.strokeWidth > 0 ? st.strokeWidth : st.outline;
		for (int i = 0; i < shapeGeometry.getNumGeometries(); i++) {
			Geometry g = shapeGeometry.getGeometryN(i);
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			if (g instanceof Polygon) {
				Polygon poly = (Polygon) g;
				// Each ring is closed and added into one path, so exterior and holes share the
				// fill rule.
				path.addPath(path(poly.getExteriorRing().getCoordinates(), p, true));
				for (int h = 0; h < poly.getNumInteriorRing(); h++)
					path.addPath(path(poly.getInteriorRingN(h).getCoordinates(), p, true));
			} else {
				// A member that is not a Polygon is closed only when it is two-dimensional; a line
				// or point member stays open.
				path.addPath(path(g.getCoordinates(), p, g.getDimension() == 2));
			}
			// The paint is shared by every drawable of the layer, so all its properties are set
			// before each fill.
			paint.setStyle(Style.FILL);
			paint.setColor(st.fillColor);
			canvas.drawPath(path, paint);
			if (edge > 0) {
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(edge);
				paint.setStrokeCap(st.cap);
				paint.setColor(st.strokeColor);
				canvas.drawPath(path, paint);
			}
		}
	}
}
