package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;

/** Texture item: a bitmap, its size, and the range of quad indices (6 per quad) drawn with it. */
class di {
	Bitmap bitmap;
	/** width */
	int 始;
	/** height */
	int 式;
	/** first index */
	int 士;
	/** number of indices */
	int 藛;
	di 藠;

	di(Bitmap bitmap) {
		this.bitmap = bitmap;
		始 = bitmap.getWidth();
		式 = bitmap.getHeight();
	}

	/** bind */
	void 始() {
		ah.驶.bound = this;
	}
}
