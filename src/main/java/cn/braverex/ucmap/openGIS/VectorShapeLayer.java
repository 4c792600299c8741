package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Vector layer: holds point, line and polygon drawables, draws them in the order added and
 * finds them again by a geometry equal (JTS equals: same type and coordinates) to theirs.
 */
class VectorShapeLayer extends MapLayer {
	/** map coordinates (x = lon / easting) to screen px, through MapSettings and the viewport */
	static final class Screen {
		private final MapEngine map;
		private final PlanePoint pt = new PlanePoint();
		private final float[] xy = new float[2];

		Screen(MapEngine map) {
			this.map = map;
		}

		float[] at(double x, double y) {
			map.getPixels().fromMap(MapSettings.toPixelX(x), MapSettings.toPixelY(y), false, pt);
			xy[0] = (float) pt.x;
			xy[1] = (float) pt.y;
			return xy;
		}
	}

	private final Map<Geometry, VectorShape> items = new LinkedHashMap<>();
	private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

	VectorShapeLayer(MapEngine map) {
		super(map);
	}

	void addShape(VectorShape d) {
		synchronized (items) {
			items.put(d.shapeGeometry, d);
		}
		map.requestRedraw();
	}

	/** removes the drawable registered under a geometry equal to g */
	void removeShape(Geometry g) {
		synchronized (items) {
			items.remove(g);
		}
		map.requestRedraw();
	}

	VectorShape findShape(Geometry g) {
		synchronized (items) {
			return g == null ? null : items.get(g);
		}
	}

	/** registers d under key again (after its geometry or style changed) and redraws */
	void replaceShape(Geometry key, VectorShape d) {
		synchronized (items) {
			items.remove(key);
			items.put(key, d);
		}
		map.requestRedraw();
	}

	@Override
	public void draw(RenderFrame frame) {
		ArrayList<VectorShape> list;
		synchronized (items) {
			list = new ArrayList<>(items.values());
		}
		Screen screen = new Screen(map);
		Canvas canvas = frame.canvas;
		for (VectorShape d : list)
			d.draw(canvas, paint, screen);
	}
}
