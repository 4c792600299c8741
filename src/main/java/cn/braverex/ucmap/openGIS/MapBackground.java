package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;

/**
 * The colour painted under all layers. It is global: every view uses the same colour.
 */
final class MapBackground {
	private static volatile int color = 0xFFF0F0F0;

	private MapBackground() {
	}

	static void setColor(int argb) {
		color = argb;
	}

	static int getColor() {
		return color;
	}

	static void draw(Canvas canvas) {
		canvas.drawColor(color);
	}
}
