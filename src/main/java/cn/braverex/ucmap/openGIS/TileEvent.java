package cn.braverex.ucmap.openGIS;

import java.util.ArrayDeque;

/**
 * One tile manager event: a tile loaded or failed. Events are pooled: obtain takes one from the
 * pool and recycle hands it back, so a listener must not keep it.
 */
public final class TileEvent {
	public static final int LOADED = 0;
	public static final int FAILED = 1;

	private static final ArrayDeque<TileEvent> pool = new ArrayDeque<>();

	public int type;
	public int zoom, column, row;
	public String message;

	private TileEvent() {}

	static TileEvent obtain(int type, TileKey tile, String message) {
		TileEvent e;
		synchronized (pool) {
			e = pool.poll();
		}
		if (e == null)
			e = new TileEvent();
		e.type = type;
		e.zoom = tile.zoomLevel;
		e.column = tile.tileX;
		e.row = tile.tileY;
		e.message = message;
		return e;
	}

	public void recycle() {
		message = null;
		synchronized (pool) {
			if (pool.size() < 32 && !pool.contains(this))
				pool.push(this);
		}
	}

	/** "loaded z/x/y", or "failed z/x/y: reason". */
	@Override
	public String toString() {
		String s = (type == LOADED ? "loaded " : "failed ") + zoom + "/" + column + "/" + row;
		return message == null ? s : s + ": " + message;
	}
}
