/*
 * Builds one map view whose size, layers and starting centre come from "example."-prefixed system
 * properties, so one activity can show any mix of sources. onCreate reads each setting with
 * prop(), adds a layer for each one that is set, in a fixed order, and only then moves the map to
 * its centre.
 */
package cn.braverex.ucmap.openGIS.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import cn.braverex.ucmap.openGIS.UCMapView;
import cn.braverex.ucmap.stubs.TileServer;

/**
 * The example: a UCMapView with the layers named by system properties (see ExampleRun).
 */
public class ExampleActivity extends Activity {
	public UCMapView map;

	static String prop(String name) {
		String v = System.getProperty("example." + name);
		// An empty value counts as unset, the same as a missing one.
		return v == null || v.isEmpty() ? null : v;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// The size is width x height in pixels and defaults to 800x600; a value without an x or
		// with non-numbers throws while parsing.
		String[] size = (prop("size") == null ? "800x600" : prop("size")).split("x");
		map = new UCMapView(this);
		setContentView(map, new ViewGroup.LayoutParams(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
		String google = prop("google");
		// "stub" serves coloured tiles from the local stand-in tile server.
		if ("stub".equals(google)) {
			try {
				// The local server's URL is filled into a tile URL pattern with {X}, {Y} and {Z}
				// placeholders.
				google = new TileServer().url() + "/tiles?x={X}&y={Y}&z={Z}";
			} catch (java.io.IOException e) {
				// The IOException is wrapped because onCreate cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		}
		if (google != null) map.addGoogleMapLayer(google, 0, 18, null);
		if (prop("geoserver") != null) map.addGeoserverLayer(prop("geoserver"), 0, 18, null);
		if (prop("arcgis") != null) map.addArcgisServerLayer(prop("arcgis"), 0, 18, null);
		// This source starts at level 1, while the other tile sources start at level 0.
		if (prop("tdmap") != null) map.addTDMapLayer(prop("tdmap"), 1, 18, null);
		if (prop("mbtiles") != null) map.addMbtiesLayer(prop("mbtiles"), 0, 18);
		if (prop("raster") != null) map.addRasterLayer(prop("raster"), 0, 18);
		if (prop("vectortiles") != null) map.addVectorTileLayer(prop("vectortiles"), 0, true);
		if (prop("geojson") != null) map.addGeojsonLayer(prop("geojson"), "UTF-8", 0, 2, "#d02020", "#60d02020");
		if (prop("shapefile") != null) map.addFeatureLayer(null).loadShapefile(prop("shapefile"), 4, 2, "#2020d0", "#602020d0");
		if (prop("dxf") != null) map.addFeatureLayer(null).loadDXF(prop("dxf"), 4, 2, "#208020", "#60208020");
		if (prop("scalebar") != null) map.addScaleBar();
		// The centre as moveTo takes it: first coordinate, second coordinate, scale.
		String[] c = (prop("center") == null ? "0,0,1" : prop("center")).split(",");
		map.moveTo(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2]));
	}
}
