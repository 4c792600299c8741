package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the tiles of a raster source. Each frame it picks the source's level for the map scale,
 * paints the visible tiles of that level and, where one is not loaded yet, the matching part of
 * its nearest loaded parent scaled up; missing tiles are requested when autoFetch is on.
 */
public class TileRasterLayer extends TileLayerBase {
	public TileSourceBase source;
	private float alpha = 1f;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public TileRasterLayer(MapEngine map, TileSourceBase source) {
		super(map);
		this.source = source;
		tileSource = new TileManager(this);
	}

	/** 1 opaque, 0 transparent. */
	public void setAlpha(float a) {
		alpha = Math.max(0f, Math.min(1f, a));
		map.requestRedraw();
	}

	public float getAlpha() {
		return alpha;
	}

	public TileManager getTileManager() {
		return tileSource;
	}

	/** Redraws, which also requests what is missing when autoFetch is on. */
	public void refresh() {
		map.requestRedraw();
	}

	@Override
	public void draw(RenderFrame frame) {
		MapState p = frame.pos;
		int level = source.levelFor(p.zoom);
		int n = 1 << level, rows = TileManager.rows(level);
		double world = p.zoom * TileKey.tileSize, size = world / n;
		double cx = frame.width / 2.0, cy = frame.height / 2.0;
		BBox box = frame.view.getBBox((BBox) null, 0);
		int x0 = Math.max(0, (int) Math.floor(box.minX * n));
		int x1 = Math.min(n - 1, (int) Math.floor(box.maxX * n));
		int y0 = Math.max(0, (int) Math.floor(box.minY * n));
		int y1 = Math.min(rows - 1, (int) Math.floor(box.maxY * n));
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
