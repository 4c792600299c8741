package cn.braverex.ucmap.openGIS;

/**
 * Tile key: column 藦 (x, from the left), row 藨 (y, from the top) and zoom level 讬. At level z
 * the world holds 2^z columns; 藥 is the tile edge in pixels.
 */
class do_ {
	static int 藥 = 256;

	int 讬;
	int 藨;
	int 藦;

	do_(int column, int row, int zoom) {
		藦 = column;
		藨 = row;
		讬 = zoom;
	}

	@Override
	public String toString() {
		return 讬 + "/" + 藦 + "/" + 藨;
	}
}
