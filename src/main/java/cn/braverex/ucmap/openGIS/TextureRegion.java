package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** Texture region: a rectangle of an atlas page. */
class TextureRegion {
	final Bitmap page;
	final Rect rect;

	TextureRegion(Bitmap page, Rect rect) {
		this.page = page;
		this.rect = rect;
	}
}
