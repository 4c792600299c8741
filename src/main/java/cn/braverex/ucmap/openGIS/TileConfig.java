package cn.braverex.ucmap.openGIS;

/**
 * Process-wide tile settings. scale is the size on screen of one tile pixel: raster layers pick
 * the tile level whose tiles show scale * 256 pixels wide, so 2 draws tiles of one level lower,
 * twice as large.
 */
public final class TileConfig {
	public static float scale = 1f;

	private TileConfig() {}
}
