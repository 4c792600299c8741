package cn.braverex.ucmap.openGIS;

import java.io.IOException;

/**
 * Base of the tile sources a TileRasterLayer draws: a zoom range and the bytes of one tile
 * (an encoded image), read on a worker thread.
 */
abstract class TileSourceBase {
	int minZoom;
	int maxZoom;

	/** The encoded image of the tile, or null when the source has none. */
	abstract byte[] fetch(TileKey tile) throws IOException;

	/** The level to draw for a map scale: log2(scale / TileConfig.scale), clamped to the range. */
	int levelFor(double scale) {
		int level = (int) Math.round(Math.log(scale / TileConfig.scale) / Math.log(2));
		return Math.max(minZoom, Math.min(maxZoom, level));
	}
}
