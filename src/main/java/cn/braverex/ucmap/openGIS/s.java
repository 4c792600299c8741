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
class s {
	/** pack strategy: finds room for w x h on a page, or null when it is full */
	interface b {
		Rect 驶(c page, int w, int h);
	}

	/** skyline strategy: keeps the top outline of the packed images, places at the lowest fit */
	static class e implements b {
		public Rect 驶(c page, int w, int h) {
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
	static class a implements b {
		public Rect 驶(c page, int w, int h) {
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
	static class c {
		final int width, height;
		final dg atlas;
		private final Canvas canvas;
		List<int[]> sky;
		List<Rect> free;

		c(int width, int height) {
			this.width = width;
			this.height = height;
			atlas = new dg(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
			canvas = new Canvas(atlas.page);
		}

		/** the page's atlas (page bitmap and regions) */
		dg 驶() {
			return atlas;
		}
	}

	private final int width, height, padding;
	private final b strategy;
	private final List<c> pages = new ArrayList<>();

	s(int width, int height, int padding, b strategy, boolean flipY) {
		this.width = width;
		this.height = height;
		this.padding = padding;
		this.strategy = strategy;
	}

	/** copies the bitmap's pixels into a page; the region is found under key in the atlas */
	dj 驶(Object key, o bitmap) {
		int w = bitmap.驶() + 2 * padding, h = bitmap.始() + 2 * padding;
		Rect r = null;
		c page = pages.isEmpty() ? null : pages.get(pages.size() - 1);
		if (page != null)
			r = strategy.驶(page, w, h);
		if (r == null) {
			page = new c(Math.max(width, w), Math.max(height, h));
			pages.add(page);
			r = strategy.驶(page, w, h);
		}
		Rect inner = new Rect(r.left + padding, r.top + padding, r.right - padding, r.bottom - padding);
		if (bitmap.bitmap != null)
			page.canvas.drawBitmap(bitmap.bitmap, null, inner, null);
		dj region = new dj(page.atlas.page, inner);
		page.atlas.regions.put(key, region);
		return region;
	}

	int 驶() {
		return pages.size();
	}

	c 驶(int i) {
		return pages.get(i);
	}
}
