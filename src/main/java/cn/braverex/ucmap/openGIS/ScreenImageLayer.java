package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * Screen layer: one bitmap fixed at a screen anchor plus a pixel offset (a margin from the
 * anchored edges), reporting taps and long presses inside it.
 */
class ScreenImageLayer extends MapLayer implements GestureListener {
	interface TapCallback {
		boolean onItemSingleTapUp();

		boolean onItemLongPress();
	}

	private final TapCallback callback;
	private Bitmap bitmap;
	private RenderFrame.Anchor anchor = RenderFrame.Anchor.CENTER;
	private float offsetX, offsetY;

	ScreenImageLayer(MapEngine map, TapCallback callback) {
		super(map);
		this.callback = callback;
	}

	/** sets the image (its pixels are copied now, so every call shows the current ones) */
	void setBitmap(Bitmap bmp, RenderFrame.Anchor anchor, float offsetX, float offsetY) {
		Bitmap old = bitmap;
		bitmap = bmp == null ? null : bmp.copy(Bitmap.Config.ARGB_8888, false);
		if (old != null)
			old.recycle();
		this.anchor = anchor;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		map.requestRedraw();
	}

	/** the rectangle of a w x h box at anchor in a screen of width x height */
	static RectF place(RenderFrame.Anchor anchor, int width, int height, float w, float h, float ox, float oy) {
		String n = anchor.name();
		float x = n.endsWith("LEFT") ? ox : n.endsWith("RIGHT") ? width - w - ox : (width - w) / 2 + ox;
		float y = n.startsWith("TOP") ? oy : n.startsWith("BOTTOM") ? height - h - oy : (height - h) / 2 + oy;
		return new RectF(x, y, x + w, y + h);
	}

	private RectF box(int width, int height) {
		return place(anchor, width, height, bitmap.getWidth(), bitmap.getHeight(), offsetX, offsetY);
	}

	@Override
	public void draw(RenderFrame frame) {
		Bitmap bmp = bitmap;
		if (bmp != null)
			frame.canvas.drawBitmap(bmp, null, box(frame.width, frame.height), null);
	}

	@Override
	public boolean onGestureTap(GestureType gesture, GestureEvent event) {
		if (bitmap == null || callback == null || !box(map.getWidth(), map.getHeight()).contains(event.getX(), event.getY()))
			return false;
		if (gesture instanceof TapGesture)
			return callback.onItemSingleTapUp();
		if (gesture instanceof LongPressGesture)
			return callback.onItemLongPress();
		return false;
	}
}
