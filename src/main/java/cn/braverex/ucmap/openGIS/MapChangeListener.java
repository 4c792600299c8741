package cn.braverex.ucmap.openGIS;

/**
 * Called after the map position or the view size changed.
 */
interface MapChangeListener {
	void onMapChanged(MapEngine engine, MapState state);
}
