package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the tiles of a raster source. Each frame it picks the source's level for the map scale,
 * paints the visible tiles of that level and, where one is not loaded yet, the matching part of
 * its nearest loaded parent scaled up; missing tiles are requested when autoFetch is on.
 */
public class TileRasterLayer extends TileLayerBase {
	public dE source;
	private float alpha = 1f;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public TileRasterLayer(MapEngine map, dE source) {
		super(map);
		this.source = source;
		tileSource = new TileManager(this);
	}

	/** 1 opaque, 0 transparent. */
	public void setAlpha(float a) {
		alpha = Math.max(0f, Math.min(1f, a));
		map.示();
	}

	public float getAlpha() {
		return alpha;
	}

	public TileManager getTileManager() {
		return tileSource;
	}

	/** Redraws, which also requests what is missing when autoFetch is on. */
	public void refresh() {
		map.示();
	}

	@Override
	public void draw(am frame) {
		MapState p = frame.pos;
		int level = source.levelFor(p.zoom);
		int n = 1 << level, rows = TileManager.rows(level);
		double world = p.zoom * do_.藥, size = world / n;
		double cx = frame.width / 2.0, cy = frame.height / 2.0;
		z box = frame.view.驶((z) null, 0);
		int x0 = Math.max(0, (int) Math.floor(box.驶 * n));
		int x1 = Math.min(n - 1, (int) Math.floor(box.始 * n));
		int y0 = Math.max(0, (int) Math.floor(box.式 * n));
		int y1 = Math.min(rows - 1, (int) Math.floor(box.示 * n));
		if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) > 4096)
			return;
		Canvas c = frame.canvas;
		c.save();
		c.concat(frame.view.lean);
		if (p.angle != 0)
			c.rotate(p.angle, (float) cx, (float) cy);
		paint.setAlpha(Math.round(alpha * 255));
		tileSource.nextFrame();
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++) {
				float left = (float) (cx + (x * size - p.x * world));
				float top = (float) (cy + (y * size - p.y * world));
				tileSource.paint(c, x, y, level, left, top, (float) size, paint);
			}
		c.restore();
		if (tileSource.autoFetch)
			tileSource.flush();
	}
}
