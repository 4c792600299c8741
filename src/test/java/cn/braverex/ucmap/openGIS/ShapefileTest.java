/*
 * Tests loading, querying, editing and saving of shapefiles and DXF files through UCFeatureLayer,
 * using files converted by the ogr2ogr command and read back with ogrinfo. Each test writes
 * GeoJSON features into a fresh temp folder, converts them, and loads the result into a layer on a
 * 400 by 300 view at one pixel per metre, centred on (0, 0). It then checks fields, queries, CRS,
 * written files or drawn pixels. frame refreshes the view and waits for the background workers and
 * the main looper, so features loaded in the background are on screen when pixels are read.
 */
package cn.braverex.ucmap.openGIS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.jeo.vector.Feature;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.proj.LongLatProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shapefile and DXF jobs of UCFeatureLayer; the data is made by gdal-bin's ogr2ogr in temp folders. */
@RunWith(RobolectricTestRunner.class)
public class ShapefileTest {
	/**
	 * At this scale the 256 px world spans 2 * HALF, so one map unit is one pixel. Map point (x,
	 * y) then shows at pixel (200 + x, 150 - y).
	 */
	static final double SCALE = 2 * MapSettings.HALF / 256; // 1 px per metre; data stays within lon/lat range
	/**
	 * LAKE covers x -150..-50 and y -100..0; POND covers x 50..150 and y 20..80. Both carry the
	 * same five properties, two of them with Chinese names.
	 */
	static final String LAKE = "{\"type\":\"Feature\",\"properties\":{\"名称\":\"北湖\",\"人口\":2154,\"面积\":16.5,\"code\":\"A1\",\"day\":\"2020-01-02\"},"
			+ "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-150,-100],[-50,-100],[-50,0],[-150,0],[-150,-100]]]}}";
	static final String POND = "{\"type\":\"Feature\",\"properties\":{\"名称\":\"南湖\",\"人口\":2487,\"面积\":6.25,\"code\":\"B2\",\"day\":\"2021-03-04\"},"
			+ "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[50,20],[150,20],[150,80],[50,80],[50,20]]]}}";
	UCMapView v;
	File dir;

	@Before
	public void setUp() throws Exception {
		// These settings are static and survive from test to test, so every test starts from no
		// tile scheme, projection 0, a white background, no semaphore and a fixed simplify
		// tolerance.
		MapSettings.tileScheme = null;
		MapSettings.projectionType = 0;
		MapBackground.setColor(Color.WHITE);
		GeoJsonLayer.useSemaphore = false;
		JtsLayer.simplifyTolerance = 0.5f;
		v = new UCMapView(RuntimeEnvironment.getApplication());
		v.measure(400 | 0x40000000, 300 | 0x40000000);
		v.layout(0, 0, 400, 300);
		v.moveTo(0, 0, SCALE);
		dir = Files.createTempDirectory("shp").toFile();
	}

	static String run(String... cmd) throws Exception {
		// Standard error is merged into the output, so a failing command's messages show up in the
		// exit-code assertion.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** a shapefile of the features made by ogr2ogr with the extra arguments */
	String shp(String name, String features, String... args) throws Exception {
		File json = new File(dir, name + ".geojson");
		// features must be comma-joined Feature objects; they are wrapped into one
		// FeatureCollection.
		Files.write(json.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}").getBytes(StandardCharsets.UTF_8));
		List<String> cmd = new ArrayList<>(Arrays.asList("ogr2ogr", "-f", "ESRI Shapefile", new File(dir, name + ".shp").getPath(), json.getPath()));
		cmd.addAll(Arrays.asList(args));
		run(cmd.toArray(new String[0]));
		return new File(dir, name + ".shp").getPath();
	}

	/** refreshes the view, as a user does after loading data, and draws it once the workers are done */
	Bitmap frame() throws Exception {
		v.refresh();
		// Three rounds of looper idling and worker waiting let work started in one round finish in
		// the next. Each wait must end within 10 seconds.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(SimpleWorker.awaitIdle(10000));
		}
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static List<Object> values(org.jeo.data.Cursor c, String field) {
		List<Object> out = new ArrayList<>();
		for (Object f : c)
			out.add(((Feature) f).get(field));
		return out;
	}

	@Test
	public void cpgIsHonouredChineseFieldNamesSurviveAndTheLayerIsDrawn() throws Exception {
		// ENCODING=GBK makes ogr2ogr write the dbf in GBK and name that encoding in a .cpg file,
		// which is checked next.
		String path = shp("lakes", LAKE + "," + POND, "-lco", "ENCODING=GBK");
		assertEquals("GBK", new String(Files.readAllBytes(new File(dir, "lakes.cpg").toPath())).trim());
		UCFeatureLayer l = v.addFeatureLayer(null);
		l.loadShapefile(path, 6, 2, "#0000ff", "#ff0000");
		assertEquals("lakes", l.getName());
		assertEquals(6, l.getFieldCount());
		assertEquals("名称", l.getField(1).name());
		assertEquals(Integer.class, l.getField("人口").type());
		assertEquals(3, l.getGeometryType());
		// Filters are text expressions on the Chinese field names. Only 南湖 has 人口 over 2200, with
		// 2487 against 2154.
		assertEquals(Arrays.asList("南湖"), values(l.searchFeature("人口 > 2200", 0, 0, 0, 0, 0, 0), "名称"));
		assertEquals(Arrays.asList(2154), values(l.searchFeature("名称 = '北湖'", 0, 0, 0, 0, 0, 0), "人口"));
		// the dbf header got its original GBK field name back after the temporary ASCII name
		byte[] name = new byte[4];
		try (RandomAccessFile dbf = new RandomAccessFile(new File(dir, "lakes.dbf"), "r")) {
			// A dbf header is 32 bytes and the first field descriptor begins with its name. These
			// 4 bytes are therefore the first field's name: two GBK characters of 2 bytes each.
			dbf.seek(32);
			dbf.readFully(name);
		}
		assertArrayEquals("名称".getBytes("GBK"), name);
		Bitmap b = frame();
		assertEquals(Color.RED, b.getPixel(100, 200)); // 北湖 at screen x 50..150, y 150..250
		assertEquals(Color.RED, b.getPixel(300, 90)); // 南湖
		assertEquals(Color.WHITE, b.getPixel(200, 150));
	}

	@Test
	public void encodingIsDetectedAndACpgWritten() throws Exception {
		// getJavaEncode reads len bytes from the offset. 4 GBK bytes give GBK and 6 UTF-8 bytes
		// give UTF-8. ASCII padded with NULs is also reported as UTF-8, and so is a UTF-8 run cut
		// mid-character.
		assertEquals("GBK", EncodingDetect.getJavaEncode("北湖".getBytes("GBK"), 0, 4));
		assertEquals("UTF-8", EncodingDetect.getJavaEncode("北湖".getBytes("UTF-8"), 0, 6));
		assertEquals("UTF-8", EncodingDetect.getJavaEncode("ab\0\0".getBytes("UTF-8"), 0, 4));
		assertEquals("UTF-8", EncodingDetect.getJavaEncode("北湖".getBytes("UTF-8"), 0, 5)); // cut by the field end
		for (String cs : new String[] { "GBK", "UTF-8" }) {
			String path = shp("d" + cs.charAt(0), LAKE + "," + POND, "-lco", "ENCODING=" + cs);
			File cpg = new File(path.replace(".shp", ".cpg"));
			// With the .cpg removed, loadShapefile must detect the encoding from the data and
			// write a new .cpg holding exactly the name, with no line end.
			assertTrue(cpg.delete());
			UCFeatureLayer l = v.addFeatureLayer(null);
			l.loadShapefile(path);
			assertEquals(cs, new String(Files.readAllBytes(cpg.toPath())));
			assertEquals(Arrays.asList("北湖", "南湖"), values(l.searchFeature(null, 0, 0, 0, 0, 0, 0), "名称"));
			assertNotNull(l.getField("名称"));
		}
		// an encoding that the caller gives is used as it is, with no .cpg read or written
		String path = shp("given", LAKE, "-lco", "ENCODING=GBK");
		File cpg = new File(path.replace(".shp", ".cpg"));
		assertTrue(cpg.delete());
		UCFeatureLayer l = v.addFeatureLayer(null);
		l.loadShapefile(path, 6, 2, "#0000ff", "#ff0000", false, null, null, "GBK");
		assertEquals(Arrays.asList("北湖"), values(l.searchFeature(null, 0, 0, 0, 0, 0, 0), "名称"));
		assertFalse(cpg.exists());
	}

	@Test
	public void prjGivesTheCrsAndFarCoordinatesInstallTheReferenceScheme() throws Exception {
		// Replacing the x values moves the polygon to around x 500000, in EPSG:3857 metres and far
		// outside longitude/latitude range.
		String far = shp("far", LAKE.replace("-150,", "500000,").replace("-50,", "500100,"), "-a_srs", "EPSG:3857");
		UCFeatureLayer l = v.addFeatureLayer(null);
		l.loadShapefile(far, true);
		assertNotNull(l.getCRS());
		// The CRS comes from the .prj file: a projected system with a 6378137 m equator radius,
		// not longitude/latitude.
		assertFalse(l.getCRS().getProjection() instanceof LongLatProjection);
		assertEquals(6378137, l.getCRS().getProjection().getEquatorRadius(), 1);
		assertTrue(MapSettings.tileScheme instanceof LinearProjection);

		MapSettings.tileScheme = null;
		String near = shp("near", LAKE, "-a_srs", "EPSG:4326");
		CRSFactory f = new CRSFactory();
		CoordinateReferenceSystem in = f.createFromParameters("in", "+proj=longlat +datum=WGS84 +no_defs");
		CoordinateReferenceSystem out = f.createFromParameters("out", "+proj=merc +a=6378137 +b=6378137 +units=m +no_defs");
		UCFeatureLayer l2 = v.addFeatureLayer(null);
		// Input and output CRS objects passed in are kept as given. With data near the origin, no
		// tile scheme is installed.
		l2.loadShapefile(near, false, in, out);
		assertSame(in, l2.getCRS());
		assertSame(out, l2.getOutputCRS());
		assertNull(MapSettings.tileScheme);
		// Loading again without CRS arguments reads the .prj file, which for EPSG:4326 is a
		// longitude/latitude projection.
		l2.loadShapefile(near);
		assertTrue(l2.getCRS().getProjection() instanceof LongLatProjection);
	}

	@Test
	public void byMemoryMakesTheLayerEditable() throws Exception {
		String path = shp("edit", LAKE, "-lco", "ENCODING=UTF-8");
		UCFeatureLayer file = v.addFeatureLayer(null);
		// The flag after the colours picks in-memory loading. When it is off, the layer is not
		// editable and addFeature returns null.
		file.loadShapefile(path, 6, 2, "#0000ff", "#ff0000", false);
		assertFalse(file.isEditMode());
		assertNull(file.addFeature(new Hashtable()));

		UCFeatureLayer l = v.addFeatureLayer(null);
		l.loadShapefile(path, 6, 2, "#0000ff", "#00ff00", true);
		assertTrue(l.isEditMode());
		GeometryFactory gf = new GeometryFactory();
		Hashtable<String, Object> a = new Hashtable<>();
		// The new polygon repeats POND's ring, so the full extent grows from LAKE's alone to the
		// union of both.
		a.put("geometry", gf.createPolygon(gf.createLinearRing(new Coordinate[] { new Coordinate(50, 20), new Coordinate(150, 20),
				new Coordinate(150, 80), new Coordinate(50, 80), new Coordinate(50, 20) }), null));
		a.put("名称", "新湖");
		Feature added = l.addFeature(a);
		assertEquals(new Envelope(-150, 150, -100, 80), l.getFullExtent());
		Bitmap b = frame();
		// (100, 200) lies in LAKE, which the first layer also fills in red, so green there shows
		// this later layer drawn on top. (300, 90) lies in the added polygon.
		assertEquals(Color.GREEN, b.getPixel(100, 200));
		assertEquals(Color.GREEN, b.getPixel(300, 90));
		assertTrue(l.deleteFeature(added));
		// A second delete of the same feature finds nothing and returns false.
		assertFalse(l.deleteFeature(added));
		assertEquals(Arrays.asList("北湖"), values(l.searchFeature(null, 0, 0, 0, 0, 0, 0), "名称"));
	}

	@Test
	public void saveShapefileIsReadBackByOgrinfoWithTypesValuesAndChineseNames() throws Exception {
		String path = shp("src", LAKE, "-lco", "ENCODING=GBK", "-a_srs", "EPSG:4326");
		UCFeatureLayer l = v.addFeatureLayer(null);
		l.loadShapefile(path, true);
		GeometryFactory gf = new GeometryFactory();
		Hashtable<String, Object> a = new Hashtable<>();
		// This ring runs the other way round from LAKE's and reaches y 100. Its values cover
		// integer, real and date fields, whose stored types ogrinfo reports below.
		a.put("geometry", gf.createPolygon(gf.createLinearRing(new Coordinate[] { new Coordinate(50, 20), new Coordinate(50, 100),
				new Coordinate(150, 100), new Coordinate(150, 20), new Coordinate(50, 20) }), null));
		a.put("名称", "南湖");
		a.put("人口", 7);
		a.put("面积", 2.5);
		a.put("day", java.sql.Date.valueOf("2022-05-06"));
		l.addFeature(a);
		String saved = new File(dir, "saved.shp").getPath();
		l.saveShapefile(saved);
		for (String ext : new String[] { "shp", "shx", "dbf", "prj" })
			assertTrue(ext, new File(dir, "saved." + ext).exists());
		// The saved .cpg says UTF-8 although the source was GBK, and ogrinfo reads the Chinese
		// names back correctly.
		assertEquals("UTF-8", new String(Files.readAllBytes(new File(dir, "saved.cpg").toPath())));
		String info = run("ogrinfo", "-ro", "-al", saved);
		// The expected LAKE ring is the input ring in reverse order, clockwise, the way shapefiles
		// store outer rings. Widths such as String (80.0) and Real (24.15) are the ones the saved
		// dbf declares.
		for (String s : new String[] { "Feature Count: 2", "名称: String (80.0)", "人口: Integer (9.0)", "面积: Real (24.15)",
				"code: String (80.0)", "day: Date (10.0)", "名称 (String) = 北湖", "人口 (Integer) = 2154", "面积 (Real) = 16.5",
				"code (String) = A1", "day (Date) = 2020/01/02", "名称 (String) = 南湖", "人口 (Integer) = 7", "day (Date) = 2022/05/06",
				"POLYGON ((-150 -100,-150 0,-50 0,-50 -100,-150 -100))", "\"WGS 84\"" })
			assertTrue(s + " in\n" + info, info.contains(s));
	}

	@Test
	public void loadDxfDrawsItsEntities() throws Exception {
		File json = new File(dir, "lines.geojson");
		Files.write(json.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},"
				+ "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-100,-50],[100,-50]]}}]}").getBytes(StandardCharsets.UTF_8));
		String dxf = new File(dir, "lines.dxf").getPath();
		// ogr2ogr writes the single line from (-100, -50) to (100, -50) as a DXF entity.
		run("ogr2ogr", "-f", "DXF", dxf, json.getPath());
		UCFeatureLayer l = v.addFeatureLayer(null);
		l.loadDXF(dxf, 0, 4, "#0000ff", null);
		// The DXF layer is named entities, and its extent is the line's own, with zero height.
		assertEquals("entities", l.getName());
		assertEquals(new Envelope(-100, 100, -50, -50), l.getFullExtent());
		assertEquals(Arrays.asList("LINESTRING (-100 -50, 100 -50)"),
				Arrays.asList(((Feature) l.searchFeature(null, 0, 0, 0, 0, 0, 0).iterator().next()).geometry().toText()));
		Bitmap b = frame();
		// The line at y -50 is screen row 200. Drawn in blue, it covers (200, 200) but not (200,
		// 190), 10 px above.
		assertEquals(Color.BLUE, b.getPixel(200, 200));
		assertEquals(Color.WHITE, b.getPixel(200, 190));
	}
}
