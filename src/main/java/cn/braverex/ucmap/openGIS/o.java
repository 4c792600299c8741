package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;

/** Engine bitmap: wraps an android Bitmap. */
class o {
	public final Bitmap bitmap;

	o(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	int 驶() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	int 始() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	void 式() {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
}
