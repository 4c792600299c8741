package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Marker symbol: a bitmap or an atlas region, placed on the marker's screen point by its
 * hotspot and moved by a pixel offset (x right, y down), read at draw time.
 */
class MarkerSymbol {
	/** which point of the image sits on the marker position */
	enum Hotspot {
		NONE, CENTER, BOTTOM_CENTER, TOP_CENTER, RIGHT_CENTER, LEFT_CENTER,
		UPPER_RIGHT_CORNER, LOWER_RIGHT_CORNER, UPPER_LEFT_CORNER, LOWER_LEFT_CORNER
	}

	Bitmap bitmap;
	Rect src;
	final Hotspot hotspot;
	float dx, dy;

	MarkerSymbol(EngineBitmap bitmap, Hotspot hotspot) {
		this.bitmap = bitmap == null ? null : bitmap.bitmap;
		this.hotspot = hotspot == null ? Hotspot.CENTER : hotspot;
	}

	MarkerSymbol(TextureRegion region, Hotspot hotspot) {
		if (region != null) {
			bitmap = region.page;
			src = region.rect;
		}
		this.hotspot = hotspot == null ? Hotspot.CENTER : hotspot;
	}

	/** horizontal offset in px */
	void setOffsetX(float x) {
		dx = x;
	}

	/** vertical offset in px */
	void setOffsetY(float y) {
		dy = y;
	}

	int width() {
		return src != null ? src.width() : bitmap != null ? bitmap.getWidth() : 0;
	}

	int height() {
		return src != null ? src.height() : bitmap != null ? bitmap.getHeight() : 0;
	}

	/** the image rectangle on screen for a marker at (x, y) */
	RectF box(float x, float y) {
		float w = width(), h = height();
		float l, t;
		switch (hotspot) {
		case LEFT_CENTER: l = 0; t = h / 2; break;
		case RIGHT_CENTER: l = w; t = h / 2; break;
		case TOP_CENTER: l = w / 2; t = 0; break;
		case BOTTOM_CENTER: l = w / 2; t = h; break;
		case UPPER_LEFT_CORNER: l = 0; t = 0; break;
		case UPPER_RIGHT_CORNER: l = w; t = 0; break;
		case LOWER_LEFT_CORNER: l = 0; t = h; break;
		case LOWER_RIGHT_CORNER: l = w; t = h; break;
		default: l = w / 2; t = h / 2;
		}
		float left = x - l + dx, top = y - t + dy;
		return new RectF(left, top, left + w, top + h);
	}

	/** draws at (x, y), rotated clockwise by angle degrees about the marker point */
	void draw(Canvas canvas, float x, float y, float angle, android.graphics.Paint paint) {
		if (bitmap == null || bitmap.isRecycled())
			return;
		canvas.save();
		if (angle != 0)
			canvas.rotate(angle, x, y);
		canvas.drawBitmap(bitmap, src, box(x, y), paint);
		canvas.restore();
	}
}
