package cn.braverex.ucmap.openGIS;

/** Kind of tile server a URL template is completed for (see AbstractVectorLayer.Job.createSource). */
public enum MapSource {
	TDMAP, PGISMAP, QUADSERVER, PGISTDMAP, GEOSERVER, ARCGISSERVER, GOOGLEMAP
}
