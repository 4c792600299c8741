package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Default symbol factory of a marker layer made with a size and a colour: items that have no
 * image of their own are drawn as a filled circle of that diameter (px) and colour.
 */
class CircleSymbolFactory {
	private final int size, color;

	CircleSymbolFactory(Object layer, int size, int color) {
		this.size = Math.max(1, size);
		this.color = color;
	}

	MarkerSymbol createSymbol() {
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		new Canvas(bmp).drawCircle(size / 2f, size / 2f, size / 2f, p);
		return new MarkerSymbol(new EngineBitmap(bmp), MarkerSymbol.Hotspot.CENTER);
	}
}
