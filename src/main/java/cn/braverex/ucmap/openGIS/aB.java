package cn.braverex.ucmap.openGIS;

/**
 * Tile store. 驶 opens a writer for a tile (null when the store is read-only), 始 reads a tile
 * (null when the store does not hold it).
 */
interface aB {
	dF 驶(do_ tile);

	dA 始(do_ tile);
}
