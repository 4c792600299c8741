package cn.braverex.ucmap.openGIS;

/**
 * Tile key: column tileX (x, from the left), row tileY (y, from the top) and zoom level zoomLevel. At level z
 * the world holds 2^z columns; tileSize is the tile edge in pixels.
 */
class TileKey {
	static int tileSize = 256;

	int zoomLevel;
	int tileY;
	int tileX;

	TileKey(int column, int row, int zoom) {
		tileX = column;
		tileY = row;
		zoomLevel = zoom;
	}

	@Override
	public String toString() {
		return zoomLevel + "/" + tileX + "/" + tileY;
	}
}
