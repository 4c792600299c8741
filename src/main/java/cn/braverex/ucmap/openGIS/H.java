package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;

/** Engine canvas: draws on the bitmap bound with 驶(o). */
class H {
	private final Canvas canvas = new Canvas();

	void 驶(o bitmap) {
		canvas.setBitmap(bitmap.bitmap);
	}

	/** fills the whole bitmap with a colour */
	void 驶(int argb) {
		canvas.drawColor(argb, android.graphics.PorterDuff.Mode.SRC);
	}

	/** draws text with its baseline at y, with the paint's outline under it */
	void 驶(String text, float x, float y, Paint paint) {
		if (paint.outlineWidth > 0) {
			int color = paint.getColor();
			android.graphics.Paint.Style style = paint.getStyle();
			paint.setStyle(android.graphics.Paint.Style.STROKE);
			paint.setStrokeWidth(paint.outlineWidth);
			paint.setColor(paint.outlineColor);
			canvas.drawText(text, x, y, paint);
			paint.setStyle(style);
			paint.setColor(color);
		}
		canvas.drawText(text, x, y, paint);
	}
}
