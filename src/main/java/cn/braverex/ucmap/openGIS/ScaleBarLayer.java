package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Scale bar: a bar of the longest unit value that fits its box at the current scale, with its
 * label, drawn in a box placed by its ScaleBarAnchor.
 */
public class ScaleBarLayer extends MapLayer {
	private final ScaleBarStyle style;
	private final ScaleBarAnchor anchor;
	private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
	private final float density = android.content.res.Resources.getSystem().getDisplayMetrics().density;

	public ScaleBarLayer(MapEngine map, ScaleBarStyle style) {
		super(map);
		this.style = style;
		anchor = new ScaleBarAnchor(map);
		paint.setTextSize(14 * density);
	}

	public ScaleBarAnchor getAnchor() {
		return anchor;
	}

	/** ground metres per screen pixel at the screen centre (0 when unknown) */
	static double metersPerPixel(MapEngine map) {
		float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
		MapPixel a = map.getPixels().toMap(cx - 50, cy), b = map.getPixels().toMap(cx + 50, cy);
		double ax = a.getY(), ay = a.getX(), bx = b.getY(), by = b.getX();
		double m;
		if (MapSettings.tileScheme != null) {
			// back to the scheme's plane units, taken as metres
			m = Math.hypot(MapSettings.tileScheme.fromColumn(bx) - MapSettings.tileScheme.fromColumn(ax),
					MapSettings.tileScheme.fromRow(by) - MapSettings.tileScheme.fromRow(ay));
		} else if (MapSettings.projectionType == 1) {
			// degrees: great-circle distance
			double p1 = Math.toRadians(ay), p2 = Math.toRadians(by);
			double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
					+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(bx - ax) / 2), 2);
			m = 2 * 6378137 * Math.asin(Math.min(1, Math.sqrt(h)));
		} else {
			// spherical mercator metres, shrunk by the cosine of the latitude
			double lat = Math.atan(Math.sinh((ay + by) / 2 / 6378137));
			m = Math.hypot(bx - ax, by - ay) * Math.cos(lat);
		}
		return m / 100;
	}

	/** the largest unit value whose bar is at most maxPx long (the smallest one if none fits) */
	static int pick(ValueSource unit, double metersPerPixel, float maxPx) {
		int[] values = unit.indices();
		int best = values[0];
		for (int v : values)
			if (v * unit.measure() / metersPerPixel <= maxPx)
				best = v;
		return best;
	}

	@Override
	public void draw(RenderFrame frame) {
		double mpp = metersPerPixel(map);
		if (!(mpp > 0) || Double.isInfinite(mpp))
			return;
		float w = style.width * density, h = style.height * density, margin = 4 * density;
		int value = pick(style.unit, mpp, w - 2 * margin);
		float len = (float) (value * style.unit.measure() / mpp);
		String text = style.unit.label(value);
		RectF box = ScreenImageLayer.place(anchor.anchor, frame.width, frame.height, w, h, anchor.offsetX, anchor.offsetY);
		String side = style.align.name();
		float x0 = side.endsWith("LEFT") ? box.left + margin
				: side.endsWith("RIGHT") ? box.right - margin - len : box.centerX() - len / 2;
		float y = box.bottom - margin;
		float tx = side.endsWith("LEFT") ? x0 : side.endsWith("RIGHT") ? x0 + len - paint.measureText(text)
				: box.centerX() - paint.measureText(text) / 2;
		Canvas c = frame.canvas;
		for (int pass = 0; pass < 2; pass++) {
			// the halo first, then the bar and text over it
			paint.setColor(pass == 0 ? style.color.halo : style.color.color);
			paint.setStrokeWidth((pass == 0 ? 4 : 2) * density);
			paint.setStyle(android.graphics.Paint.Style.STROKE);
			c.drawLine(x0, y, x0 + len, y, paint);
			c.drawLine(x0, y, x0, y - 6 * density, paint);
			c.drawLine(x0 + len, y, x0 + len, y - 6 * density, paint);
			paint.setStyle(pass == 0 ? android.graphics.Paint.Style.STROKE : android.graphics.Paint.Style.FILL);
			c.drawText(text, tx, y - 8 * density, paint);
		}
	}
}
