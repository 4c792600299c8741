package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Paint.Style;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;

/** Line drawable. */
class bi extends aP {
	bi(LineString line, cM style) {
		super(line, style);
	}

	void draw(Canvas canvas, android.graphics.Paint paint, dV.Screen p) {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(始.strokeWidth);
		paint.setColor(始.strokeColor);
		paint.setStrokeCap(始.cap);
		for (int i = 0; i < 式.getNumGeometries(); i++) {
			Geometry g = 式.getGeometryN(i);
			canvas.drawPath(path(g.getCoordinates(), p, false), paint);
		}
	}
}
