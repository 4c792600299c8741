/*
 * Collects points, each with a bitmap, then prepare turns them into textured quads for
 * TextureBucket. Points sharing a bitmap are grouped into one TextureItem, so each texture gets
 * one contiguous index range. Groups keep the order their bitmaps were first seen.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Symbol bucket: bitmaps centred on points. */
class SymbolBucket extends TextureBucket {
	private final ArrayList<Object[]> symbols = new ArrayList<Object[]>();

	void addSymbol(float x, float y, EngineBitmap bitmap) {
		// Null or already recycled bitmaps are dropped here, so prepare never sees them.
		if (bitmap != null && bitmap.bitmap != null && !bitmap.bitmap.isRecycled())
			symbols.add(new Object[] { x, y, bitmap });
	}

	@Override
	void prepare() {
		Map<EngineBitmap, List<Quad>> byBitmap = new LinkedHashMap<EngineBitmap, List<Quad>>();
		for (Object[] s : symbols) {
			EngineBitmap bmp = (EngineBitmap) s[2];
			List<Quad> list = byBitmap.get(bmp);
			if (list == null)
				byBitmap.put(bmp, list = new ArrayList<Quad>());
			int w = bmp.getWidth(), h = bmp.getHeight();
			// The negative half-size offset centres the bitmap on the point; a 20x10 bitmap gets
			// dx = -10 and dy = -5.
			list.add(new Quad(new Rect(0, 0, w, h), (Float) s[0], (Float) s[1], -w / 2f, -h / 2f));
		}
		for (Map.Entry<EngineBitmap, List<Quad>> e : byBitmap.entrySet())
			addTexture(new TextureItem(e.getKey().bitmap), e.getValue());
		// Emptying the list stops a second prepare from adding the same quads twice.
		symbols.clear();
	}

	@Override
	void clear() {
		super.clear();
		symbols.clear();
	}
}
