/*
 * Tests raster tile layers against a local stub server that logs every request URL and paints each
 * tile in a colour taken from that URL. Each test builds a 256 px square view on white, adds a
 * layer and calls render. render draws once to start tile loads, waits for the TileManager
 * workers, runs the main looper so load events arrive, then draws again. Pixels are compared with
 * the colour served for the one request that should cover them. The server and static settings
 * outlive a test, so setUp clears the request log, the tile scheme and the tile scale.
 */
package cn.braverex.ucmap.openGIS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import cn.braverex.ucmap.stubs.TileServer;

import com.vividsolutions.jts.geom.Envelope;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RasterLayerTest {
	static TileServer server;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	UCMapView view;
	String url;

	/**
	 * One server serves the whole class, and only its request list is cleared between tests.
	 */
	@BeforeClass public static void start() throws Exception { server = new TileServer(); }
	@AfterClass public static void stop() { server.close(); }

	@Before public void setUp() {
		MapSettings.setTileScheme((Projection) null);
		UCMapView.setTileScale(1);
		view = new UCMapView(RuntimeEnvironment.getApplication());
		int s = View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY);
		view.measure(s, s);
		view.layout(0, 0, 256, 256);
		view.setBackgroundColor(Color.WHITE);
		server.requests.clear();
		url = server.url();
		// Scale 4 is level 2, a 4 by 4 grid of 256 px tiles. Centring on (0.5, 0.5) shows the
		// corner where tiles 1 and 2 meet in both directions, so four tiles are fetched.
		at(0.5, 0.5, 4);
	}

	/** Centres the view on normalised (x, y) at a scale. */
	void at(double x, double y, double scale) {
		MapState p = view.mMap.getState();
		p.x = x; p.y = y; p.zoom = scale;
		// The state is read, changed and handed back through moveTo so the map applies the new
		// centre and zoom.
		view.mMap.moveTo(p);
	}

	/** Draws, lets the tile workers finish and the events arrive, draws again. */
	Bitmap render() throws Exception {
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		// The workers must finish within 10 seconds, otherwise the test fails before any pixel is
		// read.
		assertTrue(TileManager.drain(10000));
		shadowOf(Looper.getMainLooper()).idle();
		view.draw(new Canvas(b));
		return b;
	}

	/** The colour the server drew for the one request containing part. */
	int served(String part) {
		String hit = null;
		for (String r : server.requests)
			if (r.contains(part)) { assertNull("one request for " + part, hit); hit = r; }
		assertNotNull("no request for " + part + " in " + server.requests, hit);
		return TileServer.colorFor(hit);
	}

	/** Renders and checks the pixel shows the tile the server drew for the request containing part. */
	void shows(String part, int px, int py) throws Exception {
		int c = render().getPixel(px, py);
		assertEquals(served(part), c);
	}

	@Test public void googleMapLayerDrawsTemplateTiles() throws Exception {
		view.addGoogleMapLayer(url + "/g?z={Z}&x={X}&y={Y}", 0, 18, null);
		Bitmap b = render();
		// scale 4 = level 2; pixel (64,64) is in tile column 1 row 1, (192,192) in 2/2
		assertEquals(served("/g?z=2&x=1&y=1"), b.getPixel(64, 64));
		assertEquals(served("/g?z=2&x=2&y=2"), b.getPixel(192, 192));
		assertEquals(4, server.requests.size());
	}

	@Test public void tdMapLayerUsesGeographicGrid() throws Exception {
		view.addTDMapLayer(url + "/td?c={X}&r={Y}&l={Z}", 1, 18, null);
		assertEquals(1, MapSettings.projectionType);
		// At scale 8 the world is 2048 px, so centre y 0.45 is at 921.6 and the view reaches
		// 1049.6, past row 3's end at 1024. The geographic grid has only rows 0..3, so no request
		// may ask for row 4. The centre x, 0.6 × 8 = 4.8, is column 4.
		at(0.6, 0.45, 8); // level 3: 8 columns, 4 rows
		Bitmap b = render();
		// the TDMAP tail is appended as written; its braces travel percent-encoded
		int c = served("/td?c=4&r=3&l=3T&IEO=X&IEO=Y&IEARX%7B%7D%7BL%7DTTCLLM%7BTRIL=WZ%7D");
		assertEquals(c, b.getPixel(128, 128));
		for (String r : server.requests)
			assertFalse(r, r.contains("r=4&"));
	}

	@Test public void geoserverAndArcgisLayers() throws Exception {
		view.addGeoserverLayer(url + "/gs?x={X}&y={Y}&z={Z}", 0, 18, null);
		shows("/gs?x=1&y=1&z=2", 64, 64);
		// Deleting layer 0 removes the Geoserver layer, so the next check sees only ArcGIS
		// requests. Pixel (192, 64) lies in column 2, row 1.
		view.deleteLayer(0);
		view.addArcgisServerLayer(url + "/ags?x={X}&y={Y}&z={Z}", 0, 18, null);
		shows("/ags?x=2&y=1&z=2", 192, 64);
	}

	@Test public void wmtsLayerByProjection() throws Exception {
		// An EPSG:3395 template returns null and adds no layer. The 4326 and 900913 templates
		// below switch the current source to TDMAP and GEOSERVER.
		assertNull(view.addWMTSLayer(url + "/w?SRS=EPSG:3395&x={X}", 0, 18, null));
		assertEquals(0, view.getLayerCount());
		view.addWMTSLayer(url + "/w?SRS=EPSG:4326&x={X}&y={Y}&z={Z}", 1, 18, null);
		assertEquals(MapSource.TDMAP, MapSettings.currentSource);
		// At scale 4 the centre (0.4, 0.2) falls at 1.6 and 0.8 in level-2 tiles, that is column 1
		// and row 0.
		at(0.4, 0.2, 4);
		// a 4326 WMTS numbers its levels from 0 at two tiles wide: level 2 is asked as z=1
		shows("x=1&y=0&z=1", 128, 128);
		view.addWMTSLayer(url + "/m?SRS=EPSG:900913&x={X}&y={Y}&z={Z}", 0, 18, null);
		assertEquals(MapSource.GEOSERVER, MapSettings.currentSource);
		assertEquals(2, view.getLayerCount());
	}

	@Test public void resetGoogleMapLayerRepointsAndClears() throws Exception {
		UCRasterLayer rl = view.addGoogleMapLayer(url + "/a?x={X}&y={Y}&z={Z}", 0, 18, null);
		render();
		// The same layer is pointed at the /b template. The pixel then shows the /b tile, and
		// served requires exactly one /b request for it.
		view.resetGoogleMapLayer(rl, url + "/b?x={X}&y={Y}&z={Z}", 0, 18, null);
		shows("/b?x=1&y=1&z=2", 64, 64);
	}

	@Test public void urlTemplateRules() {
		MapSettings.setSource(MapSource.GEOSERVER);
		// Under the GEOSERVER source the placeholders are filled and a fixed tail is appended
		// after the template's own query.
		RasterSource s = SourceFactory.create("http://h/p/wmts?a=1&x={X}&y={Y}&z={Z}", 0, 9);
		assertEquals("http://h/p/wmts?a=1&x=3&y=5&z=7T&IEO=X&IEO=Y&IEARXES:093%7B%7DLLM%7BTRIL=WP%7DG%7B9L0%7D1T:TZC",
				s.url(new TileKey(3, 5, 7)));
		MapSettings.setSource(MapSource.GOOGLEMAP);
		s = SourceFactory.create("http://h/t/s=1&x={X}&y={Y}&z={Z}", 0, 9);
		// With provider type 1 the level written into the URL is one below the key's level: key
		// (3, 5, 7) gives z=6.
		s.setProviderType(1);
		assertEquals("http://h/t/s=1&x=3&y=5&z=6", s.url(new TileKey(3, 5, 7)));
	}

	@Test public void zoomIsClampedToSourceRange() throws Exception {
		view.addGoogleMapLayer(url + "/c?x={X}&y={Y}&z={Z}", 0, 2, null);
		// The view spans 1/16 of the world around 0.3, that is 0.269..0.331. This lies inside
		// level-2 tile 1 (0.25..0.5) in both directions, so one request covers the whole view.
		at(0.3, 0.3, 16); // level 4, drawn from level 2
		shows("/c?x=1&y=1&z=2", 128, 128);
		assertEquals(1, server.requests.size());
		RasterSource s = SourceFactory.create(url + "/c?z={Z}", 3, 5);
		// levelFor keeps the result within the source's 3..5 range. Scale 1 would be level 0 and
		// gives 3; scale 1024 would be level 10 and gives 5.
		assertEquals(3, s.levelFor(1));
		assertEquals(5, s.levelFor(1 << 10));
	}

	@Test public void tileScaleDrawsLowerLevel() throws Exception {
		UCMapView.setTileScale(2);
		view.addGoogleMapLayer(url + "/s?x={X}&y={Y}&z={Z}", 0, 18, null);
		// A tile scale of 2 draws scale 4 with level-1 tiles. Pixel 64 lies at normalised 0.4375,
		// which is level-1 tile 0 in both directions.
		shows("/s?x=0&y=0&z=1", 64, 64);
		for (String r : server.requests)
			assertTrue(r, r.endsWith("z=1"));
	}

	@Test public void alphaVisibilityAndScaleRange() throws Exception {
		UCRasterLayer rl = view.addGoogleMapLayer(url + "/v?x={X}&y={Y}&z={Z}", 0, 18, null);
		int c = render().getPixel(64, 64);
		rl.setAlpha(0.5f);
		assertEquals(0.5f, rl.getAlpha(), 0);
		int h = render().getPixel(64, 64);
		// At alpha 0.5 over the white background, the red channel is close to the mean of the
		// opaque value and 255. The tolerance of 2 allows for rounding.
		assertEquals((Color.red(c) + 255) / 2.0, Color.red(h), 2);
		rl.setVisible(false);
		assertFalse(rl.getVisible());
		assertEquals(Color.WHITE, render().getPixel(64, 64));
		rl.setVisible(true);
		// A minimum scale of 8, above the current scale 4, hides the layer. With the minimum back
		// at 0, the half-transparent pixel returns.
		rl.setMinScale(8);
		assertEquals(Color.WHITE, render().getPixel(64, 64));
		rl.setMinScale(0);
		assertEquals(h, render().getPixel(64, 64));
	}

	@Test public void tileListenerGetsEventsAsText() throws Exception {
		// With &missing in the template, tile 2/1/1 is reported as an HTTP 404 failure. Each of
		// the four tiles yields one event line.
		UCRasterLayer rl = view.addGoogleMapLayer(url + "/e?x={X}&y={Y}&z={Z}&missing", 0, 18, null);
		List<String> got = new ArrayList<>();
		UCTileListener l = got::add;
		view.bindTileListener(rl, l);
		render();
		assertEquals(4, got.size());
		assertTrue(got.toString(), got.contains("failed 2/1/1: java.io.IOException: HTTP 404"));
		view.unbindTileListener(rl, l);
		((TileRasterLayer) rl.get()).getTileManager().clear();
		render();
		assertEquals(4, got.size());
		assertEquals(8, server.requests.size());
	}

	@Test public void downloadCountsAndFillsCache() throws Exception {
		// A unique rank gives a fresh cache directory, so tiles left by earlier runs cannot count
		// as hits.
		String rank = "dl" + System.nanoTime();
		UCRasterLayer rl = view.addGeoserverLayer(url + "/d?x={X}&y={Y}&z={Z}", 0, 18, rank);
		// three levels of 2x2 tiles around (0, 0)
		assertEquals(12, view.download(rl, -10, -10, 10, 10, 1, 3));
		// The fetches finish on the tile workers, so they are drained before the request count and
		// the cached file are checked.
		assertTrue(TileManager.drain(10000));
		assertEquals(12, server.requests.size());
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tilecache/" + rank);
		assertTrue(new File(dir, "3/4/4").isFile());
		// cache hits: a second download and a fresh layer read the disk cache only
		assertEquals(12, view.download(rl, -10, -10, 10, 10, 1, 3));
		// A second layer with the same rank, drawn at scale 2 (level 1), reads the tile download
		// stored. The request count stays at 12, and the pixel matches the colour served during
		// the download.
		view.addGeoserverLayer(url + "/d?x={X}&y={Y}&z={Z}", 0, 18, rank);
		at(0.5, 0.5, 2);
		Bitmap b = render();
		assertEquals(served("/d?x=0&y=0&z=1"), b.getPixel(64, 64));
		assertEquals(12, server.requests.size());
	}

	@Test public void mbtilesLayerWithFullExtent() throws Exception {
		File f = tmp.newFile("t.mbtiles");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		db.execSQL("create table metadata(name text, value text)");
		db.execSQL("insert into metadata values('bounds', '100,20,120,40')");
		db.execSQL("create table tiles(zoom_level int, tile_column int, tile_row int, tile_data blob)");
		// level 2 of the geographic grid has 2 rows: row 0 from the top is TMS row 1
		db.execSQL("insert into tiles values(2, 1, 1, ?)", new Object[] { TileServer.png(0xFF123456) });
		db.close();
		UCRasterLayer rl = view.addMbtiesLayer(f.getPath(), 0, 5);
		at(0.5, 0.25, 4);
		// The bounds row becomes the full extent. Envelope takes minX, maxX, minY, maxY, so
		// 100,20,120,40 reads as (100, 120, 20, 40).
		assertEquals(new Envelope(100, 120, 20, 40), rl.getFullExtent());
		assertSame(rl, view.getLayer(0));
		// Pixel (64, 64) at centre (0.5, 0.25) and scale 4 falls at 1.75 and 0.75 in level-2
		// tiles, that is column 1 and row 0, the stored tile.
		assertEquals(0xFF123456, render().getPixel(64, 64));
		// The layer reads only the file, so the stub server sees no requests.
		assertEquals(0, server.requests.size());
	}

	@Test public void rasterCacheFromTwoFiles() throws Exception {
		File dir = tmp.newFolder("cache");
		int[] colors = { 0xFF00AA00, 0xFFAA0000 };
		for (int i = 1; i <= 2; i++) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "cache" + i + ".dat"), null);
			db.execSQL("create table metadata(b0,b1,b2,b3,b4,b5,m0,m1,m2,m3,m4)");
			db.execSQL("insert into metadata values(0,1,0,0,0,0,2,0,0,0,0)");
			db.execSQL("create table tiles(zoom int, row int, col int, img blob)");
			// odd rows live in cache1, even rows in cache2; level 10 is local zoom 0
			db.execSQL("insert into tiles values(0, ?, 0, ?)", new Object[] { 2 - i, TileServer.png(colors[i - 1]) });
			db.close();
		}
		view.addRasterLayer(dir.getPath(), 0, 0);
		// Loading the cache folder installs a tile scheme.
		assertNotNull(MapSettings.tileScheme);
		// Scale 1024 is level 10. The view spans tile columns 512.5..513.5 and rows 256.5..257.5,
		// so pixel y 64 falls in row 256 and y 192 in row 257.
		at(513 / 1024.0, 257 / 1024.0, 1024);
		Bitmap b = render();
		assertEquals(colors[1], b.getPixel(64, 64));   // tile 512/256
		assertEquals(colors[0], b.getPixel(64, 192));  // tile 512/257
	}

	@Test public void deleteLayerClearsTiles() throws Exception {
		UCRasterLayer rl = view.addGoogleMapLayer(url + "/x?x={X}&y={Y}&z={Z}", 0, 18, null);
		render();
		TileManager m = ((TileRasterLayer) rl.get()).getTileManager();
		// After a render the manager holds tile (1, 1, 2). Deleting the layer must empty it as
		// well as remove the layer.
		assertNotNull(m.get(1, 1, 2));
		view.deleteLayer(rl);
		assertNull(m.get(1, 1, 2));
		assertEquals(0, view.getLayerCount());
	}
}
