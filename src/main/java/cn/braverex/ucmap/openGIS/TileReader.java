package cn.braverex.ucmap.openGIS;

import java.io.InputStream;

/** A stored tile that can be read. */
interface TileReader {
	InputStream getInputStream();
}
