package cn.braverex.ucmap.openGIS;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/** Plane distances and containment in data units, for picking the feature nearest a tap. */
class Arithmetic {
	static double Distance(Point a, Point b) {
		return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
	}

	/** shortest distance from p to the polyline */
	static double GetNearest(Point p, LineString line) {
		Coordinate[] c = line.getCoordinates();
		double px = p.getX(), py = p.getY();
		double min = Double.MAX_VALUE;
		for (int i = 0; i + 1 < c.length; i++) {
			double dx = c[i + 1].x - c[i].x, dy = c[i + 1].y - c[i].y;
			double len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : ((px - c[i].x) * dx + (py - c[i].y) * dy) / len2;
			t = Math.max(0, Math.min(1, t));
			min = Math.min(min, Math.hypot(px - (c[i].x + t * dx), py - (c[i].y + t * dy)));
		}
		return min;
	}

	/** true when p lies inside the outer ring and in none of the holes */
	static boolean EntireContains(Polygon polygon, Point p) {
		if (!inRing(polygon.getExteriorRing().getCoordinates(), p.getX(), p.getY()))
			return false;
		for (int i = 0; i < polygon.getNumInteriorRing(); i++)
			if (inRing(polygon.getInteriorRingN(i).getCoordinates(), p.getX(), p.getY()))
				return false;
		return true;
	}

	private static boolean inRing(Coordinate[] ring, double x, double y) {
		boolean in = false;
		for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
			if ((ring[i].y > y) != (ring[j].y > y)
					&& x < (ring[j].x - ring[i].x) * (y - ring[i].y) / (ring[j].y - ring[i].y) + ring[i].x)
				in = !in;
		}
		return in;
	}
}
