package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/** Texture atlas: one page bitmap and its regions by key. */
class TextureAtlas {
	final Bitmap page;
	final Map<Object, TextureRegion> regions = new LinkedHashMap<>();

	TextureAtlas(Bitmap page) {
		this.page = page;
	}

	/** key -> TextureRegion */
	Map getRegions() {
		return regions;
	}
}
