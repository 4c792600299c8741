package cn.braverex.ucmap.openGIS;

/** Base of the tile layers: tileSource holds the layer's loaded tiles (clear() drops them). */
public abstract class TileLayerBase extends MapLayer {
	public TileManager tileSource;

	protected TileLayerBase(MapEngine map) {
		super(map);
	}
}
