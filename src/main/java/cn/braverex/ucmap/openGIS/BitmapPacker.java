package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap packer: copies added bitmaps into page bitmaps of a fixed size, placing them with a
 * pack strategy; a new page starts when the current one is full.
 */
class BitmapPacker {
	/** pack strategy: finds room for w x h on a page, or null when it is full */
	interface PackStrategy {
		Rect allocate(Page page, int w, int h);
	}

	/** skyline strategy: keeps the top outline of the packed images, places at the lowest fit */
	static class SkylineStrategy implements PackStrategy {
		public Rect allocate(Page page, int w, int h) {
			if (page.sky == null) {
				page.sky = new ArrayList<>();
				page.sky.add(new int[] { 0, 0, page.width });
			}
			List<int[]> sky = page.sky;
			int best = -1, bestY = Integer.MAX_VALUE;
			for (int i = 0; i < sky.size(); i++) {
				int x = sky.get(i)[0];
				if (x + w > page.width)
					break;
				int y = 0;
				for (int j = i; j < sky.size() && sky.get(j)[0] < x + w; j++)
					y = Math.max(y, sky.get(j)[1]);
				if (y + h <= page.height && y < bestY) {
					bestY = y;
					best = i;
				}
			}
			if (best < 0)
				return null;
			int x = sky.get(best)[0];
			// replace the covered segments by the new top [x, x+w) at bestY+h
			int end = x + w;
			List<int[]> out = new ArrayList<>();
			for (int[] seg : sky) {
				int s0 = seg[0], s1 = seg[0] + seg[2];
				if (s1 <= x || s0 >= end) {
					out.add(seg);
				} else {
					if (s0 < x)
						out.add(new int[] { s0, seg[1], x - s0 });
					if (s1 > end)
						out.add(new int[] { end, seg[1], s1 - end });
				}
			}
			out.add(new int[] { x, bestY + h, w });
			out.sort((p, q) -> Integer.compare(p[0], q[0]));
			page.sky = out;
			return new Rect(x, bestY, x + w, bestY + h);
		}
	}

	/** guillotine strategy: keeps free rectangles, takes the best area fit and splits the rest */
	static class GuillotineStrategy implements PackStrategy {
		public Rect allocate(Page page, int w, int h) {
			if (page.free == null) {
				page.free = new ArrayList<>();
				page.free.add(new Rect(0, 0, page.width, page.height));
			}
			Rect best = null;
			for (Rect f : page.free)
				if (f.width() >= w && f.height() >= h
						&& (best == null || f.width() * f.height() < best.width() * best.height()))
					best = f;
			if (best == null)
				return null;
			page.free.remove(best);
			// split along the shorter leftover axis
			if (best.width() - w > best.height() - h) {
				page.free.add(new Rect(best.left + w, best.top, best.right, best.bottom));
				page.free.add(new Rect(best.left, best.top + h, best.left + w, best.bottom));
			} else {
				page.free.add(new Rect(best.left, best.top + h, best.right, best.bottom));
				page.free.add(new Rect(best.left + w, best.top, best.right, best.top + h));
			}
			return new Rect(best.left, best.top, best.left + w, best.top + h);
		}
	}

	/** one page being packed */
	static class Page {
		final int width, height;
		final TextureAtlas atlas;
		private final Canvas canvas;
		List<int[]> sky;
		List<Rect> free;

		Page(int width, int height) {
			this.width = width;
			this.height = height;
			atlas = new TextureAtlas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
			canvas = new Canvas(atlas.page);
		}

		/** the page's atlas (page bitmap and regions) */
		TextureAtlas getAtlas() {
			return atlas;
		}
	}

	private final int width, height, padding;
	private final PackStrategy strategy;
	private final List<Page> pages = new ArrayList<>();

	BitmapPacker(int width, int height, int padding, PackStrategy strategy, boolean flipY) {
		this.width = width;
		this.height = height;
		this.padding = padding;
		this.strategy = strategy;
	}

	/** copies the bitmap's pixels into a page; the region is found under key in the atlas */
	TextureRegion add(Object key, EngineBitmap bitmap) {
		int w = bitmap.getWidth() + 2 * padding, h = bitmap.getHeight() + 2 * padding;
		Rect r = null;
		Page page = pages.isEmpty() ? null : pages.get(pages.size() - 1);
		if (page != null)
			r = strategy.allocate(page, w, h);
		if (r == null) {
			page = new Page(Math.max(width, w), Math.max(height, h));
			pages.add(page);
			r = strategy.allocate(page, w, h);
		}
		Rect inner = new Rect(r.left + padding, r.top + padding, r.right - padding, r.bottom - padding);
		if (bitmap.bitmap != null)
			page.canvas.drawBitmap(bitmap.bitmap, null, inner, null);
		TextureRegion region = new TextureRegion(page.atlas.page, inner);
		page.atlas.regions.put(key, region);
		return region;
	}

	int getPageCount() {
		return pages.size();
	}

	Page getPage(int i) {
		return pages.get(i);
	}
}
