package cn.braverex.ucmap.openGIS;

/**
 * Process-wide map settings. Map units become normalised world coordinates ([0,1], y down) in
 * toPixelX/Y: EPSG:3857 metres when projectionType is 0, degrees when it is 1 or a tile scheme
 * is set (its columns and rows are degree-like: a 2:1 geographic grid, y in [0, 0.5]).
 */
final class MapSettings {
	static final double HALF = 20037508.3427892;

	static UCCoordinateFilter coordinateFilter;
	static Projection tileScheme;
	/** The source in force, read by the source factory. */
	static MapSource currentSource;
	/** 0 = EPSG:3857, 1 = EPSG:4326. */
	static int projectionType;

	private MapSettings() {
	}

	/** Sets the tile scheme; null clears it. */
	static void setTileScheme(Projection scheme) {
		tileScheme = scheme;
	}

	/** TDMAP serves the geographic (EPSG:4326) grid, every other source Web Mercator. */
	static void setSource(MapSource source) {
		currentSource = source;
		projectionType = source == MapSource.TDMAP ? 1 : 0;
	}

	static void setCoordinateFilter(UCCoordinateFilter filter) {
		coordinateFilter = filter;
	}

	static UCCoordinateFilter getCoordinateFilter() {
		return coordinateFilter;
	}

	static boolean degrees() {
		return tileScheme != null || projectionType == 1;
	}

	static double toPixelX(double x) {
		return degrees() ? (x + 180) / 360 : (x + HALF) / (2 * HALF);
	}

	static double toPixelY(double y) {
		return degrees() ? (90 - y) / 360 : (HALF - y) / (2 * HALF);
	}

	static double fromPixelX(double px) {
		return degrees() ? px * 360 - 180 : px * 2 * HALF - HALF;
	}

	static double fromPixelY(double py) {
		return degrees() ? 90 - py * 360 : HALF - py * 2 * HALF;
	}
}
