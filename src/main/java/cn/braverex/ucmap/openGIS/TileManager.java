package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tiles of one raster layer. A quadtree of QuadNodes (root = level 0, child i of a node at
 * level l holds column 2x + (i &amp; 1), row 2y + (i &gt;&gt; 1) at level l + 1) indexes them.
 * request queues a tile, flush hands the queue to the worker threads, which read it from the
 * layer's source; loaded and failed tiles are reported to the listeners on the main thread.
 */
public final class TileManager {
	static final int LOADING = 0, READY = 1, FAILED = 2;
	private static final int MAX_TILES = 512;

	static final class Tile {
		final TileKey key;
		volatile int state = LOADING;
		Bitmap bitmap;
		long used;

		Tile(TileKey key) {
			this.key = key;
		}
	}

	private static final ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "tile-loader");
		t.setDaemon(true);
		return t;
	});
	private static final Object idle = new Object();
	private static int running;

	public final List<TileEventListener> listeners = new CopyOnWriteArrayList<>();
	/** When on, drawing requests the visible tiles that are missing. */
	public boolean autoFetch = true;

	private final TileRasterLayer layer;
	private final ArrayList<Tile> queue = new ArrayList<>();
	private final ArrayList<QuadNode> loaded = new ArrayList<>();
	private QuadNode root;
	private int generation;
	private long frame;
	private final Rect src = new Rect();
	private final RectF dst = new RectF();

	TileManager(TileRasterLayer layer) {
		this.layer = layer;
		root = newRoot();
	}

	private static QuadNode newRoot() {
		QuadNode r = new QuadNode();
		r.parent = r;
		return r;
	}

	/** Rows of a level: the geographic grid (projectionType 1 or a tile scheme) is 2:1. */
	static int rows(int level) {
		int n = 1 << level;
		return MapSettings.degrees() ? Math.max(1, n >> 1) : n;
	}

	private QuadNode node(int x, int y, int level, boolean create) {
		QuadNode n = root;
		for (int l = level - 1; l >= 0; l--) {
			int i = ((x >> l) & 1) | (((y >> l) & 1) << 1);
			QuadNode c = n.getChild(i);
			if (c == null) {
				if (!create)
					return null;
				c = new QuadNode();
				c.parent = n;
				c.depth = n.depth + 1;
				n.setChild(i, c);
				n.count++;
			}
			n = c;
		}
		return n;
	}

	synchronized Tile get(int x, int y, int level) {
		QuadNode n = node(x, y, level, false);
		return n == null ? null : (Tile) n.value;
	}

	/** Queues one tile (x = column, y = row from the top) unless it is held or out of range. */
	public synchronized void request(int x, int y, int level) {
		if (level < layer.source.minZoom || level > layer.source.maxZoom || x < 0 || y < 0
				|| x >= 1 << level || y >= rows(level))
			return;
		QuadNode n = node(x, y, level, true);
		if (n.value != null)
			return;
		Tile t = new Tile(new TileKey(x, y, level));
		n.value = t;
		queue.add(t);
	}

	/** Hands the queued requests to the worker threads. */
	public void flush() {
		final ArrayList<Tile> batch;
		final int gen;
		synchronized (this) {
			if (queue.isEmpty())
				return;
			batch = new ArrayList<>(queue);
			queue.clear();
			gen = generation;
		}
		synchronized (idle) {
			running += batch.size();
		}
		for (final Tile t : batch)
			workers.execute(() -> {
				try {
					load(t, gen);
				} finally {
					synchronized (idle) {
						running--;
						idle.notifyAll();
					}
				}
			});
	}

	/** Drops the queued requests and every held tile. */
	public synchronized void clear() {
		generation++;
		queue.clear();
		loaded.clear();
		root = newRoot();
	}

	private void load(Tile t, int gen) {
		String error = null;
		Bitmap bmp = null;
		try {
			byte[] data = layer.source.fetch(t.key);
			if (data == null)
				error = "no tile";
			else if ((bmp = BitmapFactory.decodeByteArray(data, 0, data.length)) == null)
				error = "not an image";
		} catch (Exception e) {
			error = e.toString();
		}
		synchronized (this) {
			if (gen != generation)
				return;
			t.bitmap = bmp;
			t.state = bmp != null ? READY : FAILED;
			if (bmp != null) {
				loaded.add(node(t.key.tileX, t.key.tileY, t.key.zoomLevel, false));
				if (loaded.size() > MAX_TILES)
					evict();
			}
		}
		final int type = error == null ? TileEvent.LOADED : TileEvent.FAILED;
		final String message = error;
		layer.map.post(() -> {
			for (TileEventListener l : listeners)
				l.onTileEvent(layer.map, TileEvent.obtain(type, t.key, message));
		});
		layer.map.requestRedraw();
	}

	/** Drops the least recently drawn tiles down to three quarters of MAX_TILES. */
	private void evict() {
		loaded.sort(Comparator.comparingLong(q -> ((Tile) q.value).used));
		while (loaded.size() > MAX_TILES * 3 / 4 && ((Tile) loaded.get(0).value).used < frame) {
			QuadNode q = loaded.remove(0);
			q.value = null;
			while (q.value == null && q.count == 0 && !q.isRoot()) {
				QuadNode p = q.parent;
				for (int i = 0; i < 4; i++)
					if (p.getChild(i) == q)
						p.setChild(i, null);
				p.count--;
				q = p;
			}
		}
	}

	synchronized void nextFrame() {
		frame++;
	}

	/**
	 * Paints tile (x, y, level) into the square at left/top, or the part of its nearest loaded
	 * parent that covers it; requests it when missing and autoFetch is on.
	 */
	synchronized void paint(Canvas c, int x, int y, int level, float left, float top, float size, Paint paint) {
		dst.set(left, top, left + size, top + size);
		QuadNode n = node(x, y, level, false);
		Tile t = n == null ? null : (Tile) n.value;
		if (t != null && t.state == READY) {
			t.used = frame;
			c.drawBitmap(t.bitmap, null, dst, paint);
			return;
		}
		if (t == null && autoFetch)
			request(x, y, level);
		for (int d = 1; d <= level; d++) {
			Tile a = get(x >> d, y >> d, level - d);
			if (a == null || a.state != READY)
				continue;
			int w = a.bitmap.getWidth() >> d, h = a.bitmap.getHeight() >> d;
			if (w == 0 || h == 0)
				return;
			int sx = (x & ((1 << d) - 1)) * w, sy = (y & ((1 << d) - 1)) * h;
			src.set(sx, sy, sx + w, sy + h);
			a.used = frame;
			c.drawBitmap(a.bitmap, src, dst, paint);
			return;
		}
	}

	/** Waits until every tile handed to the workers is done; false on timeout. */
	static boolean drain(long timeoutMs) throws InterruptedException {
		return SimpleWorker.waitFor(idle, () -> running <= 0, timeoutMs);
	}
}
