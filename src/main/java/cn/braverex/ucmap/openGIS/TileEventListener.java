package cn.braverex.ucmap.openGIS;

/** Receives the tile manager's events on the main thread. The event is recycled afterwards. */
public interface TileEventListener {
	void onTileEvent(MapEngine map, TileEvent event);
}
