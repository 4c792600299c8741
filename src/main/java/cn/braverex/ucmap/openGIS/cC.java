package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * Screen layer: one bitmap fixed at a screen anchor plus a pixel offset (a margin from the
 * anchored edges), reporting taps and long presses inside it.
 */
class cC extends MapLayer implements as {
	interface a {
		boolean onItemSingleTapUp();

		boolean onItemLongPress();
	}

	private final a callback;
	private Bitmap bitmap;
	private am.a anchor = am.a.CENTER;
	private float offsetX, offsetY;

	cC(MapEngine map, a callback) {
		super(map);
		this.callback = callback;
	}

	/** sets the image (its pixels are copied now, so every call shows the current ones) */
	void 驶(Bitmap bmp, am.a anchor, float offsetX, float offsetY) {
		Bitmap old = bitmap;
		bitmap = bmp == null ? null : bmp.copy(Bitmap.Config.ARGB_8888, false);
		if (old != null)
			old.recycle();
		this.anchor = anchor;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		map.示();
	}

	/** the rectangle of a w x h box at anchor in a screen of width x height */
	static RectF place(am.a anchor, int width, int height, float w, float h, float ox, float oy) {
		String n = anchor.name();
		float x = n.endsWith("LEFT") ? ox : n.endsWith("RIGHT") ? width - w - ox : (width - w) / 2 + ox;
		float y = n.startsWith("TOP") ? oy : n.startsWith("BOTTOM") ? height - h - oy : (height - h) / 2 + oy;
		return new RectF(x, y, x + w, y + h);
	}

	private RectF box(int width, int height) {
		return place(anchor, width, height, bitmap.getWidth(), bitmap.getHeight(), offsetX, offsetY);
	}

	@Override
	public void draw(am frame) {
		Bitmap bmp = bitmap;
		if (bmp != null)
			frame.canvas.drawBitmap(bmp, null, box(frame.width, frame.height), null);
	}

	@Override
	public boolean onGestureTap(aq gesture, ca event) {
		if (bitmap == null || callback == null || !box(map.士(), map.藛()).contains(event.始(), event.式()))
			return false;
		if (gesture instanceof EmptyAqA)
			return callback.onItemSingleTapUp();
		if (gesture instanceof EmptyAqB)
			return callback.onItemLongPress();
		return false;
	}
}
