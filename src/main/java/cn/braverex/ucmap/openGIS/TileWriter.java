package cn.braverex.ucmap.openGIS;

import java.io.IOException;

/** Writer handle for one tile of a tile store. */
interface TileWriter {
	void write(byte[] data) throws IOException;
}
