package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Path;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

/** Base vector drawable: a geometry (map coordinates, x = lon) and its style. */
abstract class aP implements GeometryProvider {
	static final GeometryFactory 驶 = new GeometryFactory();
	cM 始;
	Geometry 式;

	aP(Geometry geometry, cM style) {
		式 = geometry;
		始 = style;
	}

	public Geometry getGeometry() {
		return 式;
	}

	public cM getModel() {
		return 始;
	}

	/** draws the drawable; p converts map coordinates to screen px */
	abstract void draw(Canvas canvas, android.graphics.Paint paint, dV.Screen p);

	static Path path(Coordinate[] cs, dV.Screen p, boolean close) {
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
