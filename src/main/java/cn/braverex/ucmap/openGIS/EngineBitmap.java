/*
 * Wraps a Bitmap that may be null: sizes read as 0 when it is null, and recycle skips a null or
 * already recycled bitmap.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;

/** Engine bitmap: wraps an android Bitmap. */
class EngineBitmap {
	public final Bitmap bitmap;

	EngineBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	void recycle() {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
}
