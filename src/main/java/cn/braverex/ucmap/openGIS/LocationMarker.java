/*
 * Draws a location at a screen point: an optional accuracy circle, then the icon centred on the
 * point, or a solid dot in the marker colour.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** The location marker: the icon on the position over an accuracy circle in its colour. */
public class LocationMarker {
	private Bitmap icon;
	private int color = 0xFF2A7FFF;
	private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setColor(int argb) {
		color = argb;
	}

	void draw(Canvas c, float x, float y, float accuracyPx) {
		if (accuracyPx > 0) {
			paint.setStyle(android.graphics.Paint.Style.FILL);
			// Keeps the colour's RGB with alpha forced to 0x40: a translucent disc under a 2 px
			// opaque outline.
			paint.setColor((color & 0x00FFFFFF) | 0x40000000);
			c.drawCircle(x, y, accuracyPx, paint);
			paint.setStyle(android.graphics.Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(color);
			c.drawCircle(x, y, accuracyPx, paint);
		}
		// A recycled bitmap cannot be drawn, so it falls back to the 8 px dot like a missing icon.
		if (icon != null && !icon.isRecycled()) {
			c.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
		} else {
			paint.setStyle(android.graphics.Paint.Style.FILL);
			paint.setColor(color);
			c.drawCircle(x, y, 8, paint);
		}
	}
}
