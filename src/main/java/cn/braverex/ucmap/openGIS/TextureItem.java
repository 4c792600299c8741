package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;

/** Texture item: a bitmap, its size, and the range of quad indices (6 per quad) drawn with it. */
class TextureItem {
	Bitmap bitmap;
	/** width */
	int width;
	/** height */
	int height;
	/** first index */
	int offset;
	/** number of indices */
	int indices;
	TextureItem next;

	TextureItem(Bitmap bitmap) {
		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	/** bind */
	void bind() {
		GLContext.gl.bound = this;
	}
}
