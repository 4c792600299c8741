package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;

/** Engine canvas: draws on the bitmap bound with setBitmap(EngineBitmap). */
class EngineCanvas {
	private final Canvas canvas = new Canvas();

	void setBitmap(EngineBitmap bitmap) {
		canvas.setBitmap(bitmap.bitmap);
	}

	/** fills the whole bitmap with a colour */
	void fillColor(int argb) {
		canvas.drawColor(argb, android.graphics.PorterDuff.Mode.SRC);
	}

	/** draws text with its baseline at y, with the paint's outline under it */
	void drawText(String text, float x, float y, Paint paint) {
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
