package cn.braverex.ucmap.openGIS;

/** Local raster file formats SourceFactory.create opens. */
public enum MapFormat {
	MBTILES, RASTERCACHE
}
