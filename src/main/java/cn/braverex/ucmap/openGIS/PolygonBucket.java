package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/** Polygon fill bucket: each polygon is its outer ring and holes, filled even-odd. */
class PolygonBucket extends RenderBucket {
	AreaStyle areaStyle;
	final ArrayList<List<float[]>> polygons = new ArrayList<List<float[]>>();

	/** adds the buffer's parts as one polygon (first part outer ring, the others holes) */
	void addMesh(GeometryBuffer geom) {
		List<float[]> rings = new ArrayList<float[]>();
		for (int i = 0; i < geom.parts(); i++)
			if (geom.index[i] >= 6)
				rings.add(geom.part(i));
		if (!rings.isEmpty())
			polygons.add(rings);
	}

	@Override
	void clear() {
		polygons.clear();
	}

	@Override
	void paint(Canvas canvas, Matrix m, float scale) {
		if (areaStyle == null)
			return;
		android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		p.setColor(areaStyle.color);
		for (List<float[]> rings : polygons) {
			boolean[] closed = new boolean[rings.size()];
			java.util.Arrays.fill(closed, true);
			Path path = path(rings, closed, m);
			path.setFillType(Path.FillType.EVEN_ODD);
			canvas.drawPath(path, p);
		}
	}
}
