package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Path;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

/** Base vector drawable: a geometry (map coordinates, x = lon) and its style. */
abstract class VectorShape implements GeometryProvider {
	static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
	VectorStyle shapeStyle;
	Geometry shapeGeometry;

	VectorShape(Geometry geometry, VectorStyle style) {
		shapeGeometry = geometry;
		shapeStyle = style;
	}

	public Geometry getGeometry() {
		return shapeGeometry;
	}

	public VectorStyle getModel() {
		return shapeStyle;
	}

	/** draws the drawable; p converts map coordinates to screen px */
	abstract void draw(Canvas canvas, android.graphics.Paint paint, VectorShapeLayer.Screen p);

	static Path path(Coordinate[] cs, VectorShapeLayer.Screen p, boolean close) {
		Path path = new Path();
		for (int i = 0; i < cs.length; i++) {
			float[] xy = p.at(cs[i].x, cs[i].y);
			if (i == 0)
				path.moveTo(xy[0], xy[1]);
			else
				path.lineTo(xy[0], xy[1]);
		}
		if (close)
			path.close();
		return path;
	}
}
