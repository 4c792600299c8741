package cn.braverex.ucmap.openGIS;

/**
 * Tile store. openTileWriter opens a writer for a tile (null when the store is read-only), getTile reads a tile
 * (null when the store does not hold it).
 */
interface TileStore {
	TileWriter openTileWriter(TileKey tile);

	TileReader getTile(TileKey tile);
}
