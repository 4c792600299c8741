package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/** Texture atlas: one page bitmap and its regions by key. */
class dg {
	final Bitmap page;
	final Map<Object, dj> regions = new LinkedHashMap<>();

	dg(Bitmap page) {
		this.page = page;
	}

	/** key -> dj */
	Map 驶() {
		return regions;
	}
}
