/*
 * Serves GeoJSON as vector tiles from a local test server and checks that a view fetches, decodes
 * and paints them in the right places. It also unit-tests the UTF-8 decoder and the geometry
 * command decoder. draw() is the shared path: a first draw asks for tiles, awaitTiles waits for
 * them, the main looper is idled so posted work runs, and a second draw paints them. px() and my()
 * give the expected Web Mercator pixel of a longitude and latitude, which blue() then samples.
 * Each test gets a new server and view from setUp, and tearDown closes the server.
 */
package cn.braverex.ucmap.openGIS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import cn.braverex.ucmap.stubs.VectorTileServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VectorTileTest {
	static final String DATA = "{\"type\":\"FeatureCollection\",\"features\":["
			+ "{\"type\":\"Feature\",\"properties\":{\"name\":\"湖\",\"area\":12.5},\"geometry\":{\"type\":\"Polygon\","
			+ "\"coordinates\":[[[20,20],[60,20],[60,50],[20,50],[20,20]]]}},"
			+ "{\"type\":\"Feature\",\"properties\":{\"name\":\"road\",\"lanes\":2},\"geometry\":{\"type\":\"LineString\","
			+ "\"coordinates\":[[-60,-10],[-20,-10]]}},"
			+ "{\"type\":\"Feature\",\"properties\":{\"name\":\"city\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[-100,-30]}}]}";
	/**
	 * The Web Mercator sphere radius, used by moveTo to turn degrees into map metres.
	 */
	static final double R = 6378137;
	VectorTileServer server;
	UCMapView view;

	@Before
	public void setUp() throws IOException {
		MapSettings.setSource(null);
		MapSettings.setTileScheme((Projection) null);
		// The false flag is the usual grid; the geographic-grid test rebuilds the server with
		// true.
		server = new VectorTileServer(DATA, false);
		view = new UCMapView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 256, 256);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Draws, lets the requested tiles arrive, and draws again. */
	Bitmap draw(UCVectorTileLayer layer) throws InterruptedException {
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		assertTrue(layer.awaitTiles(10000));
		// Tile arrival is handled through the main looper, so without idling it the second draw
		// would still see no tiles.
		shadowOf(Looper.getMainLooper()).idle();
		view.draw(new Canvas(b));
		return b;
	}

	void moveTo(double lon, double lat, double scale) {
		// Longitude scales linearly by R, and latitude goes through ln(tan(π/4 + φ/2)) * R, the
		// Mercator y.
		view.moveTo(Math.toRadians(lon) * R, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * R, scale);
	}

	/** Web Mercator screen pixel of lon/lat in a 256 px view centred on (clon, clat). */
	static int[] px(double lon, double lat, double clon, double clat, double scale) {
		// At scale s the world is 256*s px wide. For example, lon 40 at centre 0 and scale 1 gives
		// x = 128 + 40/360*256 ≈ 156.
		return new int[] { (int) Math.round(128 + (lon - clon) / 360 * 256 * scale),
				(int) Math.round(128 + (my(lat) - my(clat)) * 256 * scale) };
	}

	static double my(double lat) {
		// Returns y as a 0..1 fraction from the top of the world, so latitudes further south give
		// larger values, as screen y does.
		return (1 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / Math.PI) / 2;
	}

	static boolean blue(Bitmap b, int[] p) {
		int c = b.getPixel(p[0], p[1]);
		// The painted features are bluish, so a margin of 30 over red tells them apart from the
		// background.
		return Color.blue(c) > Color.red(c) + 30;
	}

	@Test
	public void showsVisibleTilesAndFollowsMoves() throws Exception {
		moveTo(0, 0, 1);
		UCVectorTileLayer layer = view.addVectorTileLayer(server.url(), 0, true);
		Bitmap b = draw(layer);
		assertTrue("polygon", blue(b, px(40, 35, 0, 0, 1)));
		assertTrue("line", blue(b, px(-40, -10, 0, 0, 1)));
		assertFalse("empty sea", blue(b, px(-150, 60, 0, 0, 1)));
		// At scale 1 the whole world is a single tile.
		assertEquals(1, server.requests());

		moveTo(-100, -30, 8); // zoom in on the point: level 3 tiles are fetched
		b = draw(layer);
		// The view is centred on the point feature, so the centre pixel has the point's exact
		// colour.
		assertEquals(0xFF2060C0, b.getPixel(128, 128));
		assertFalse(blue(b, new int[] { 10, 10 }));
		assertTrue(server.requests() > 1);
	}

	@Test
	public void hiddenUntilMadeVisible() throws Exception {
		moveTo(0, 0, 1);
		UCVectorTileLayer layer = view.addVectorTileLayer(server.url(), 0, false);
		assertSame(layer, view.getLayer(view.getLayerCount() - 1));
		assertFalse(view.getLayerVisible(layer));
		// A layer added with false paints nothing until it is made visible.
		assertFalse(blue(draw(layer), px(40, 35, 0, 0, 1)));
		view.setLayerVisible(layer, true);
		assertTrue(blue(draw(layer), px(40, 35, 0, 0, 1)));
		// A maximum scale below the current scale of 1 hides the layer.
		layer.setMaxScale(0.5); // out of its scale range
		assertFalse(blue(draw(layer), px(40, 35, 0, 0, 1)));
		layer.setMaxScale(2);
		// The maximum scale is restored first, so the blank result afterwards comes from the
		// deletion and not from the scale range.
		view.deleteLayer(layer);
		assertFalse(blue(draw(layer), px(40, 35, 0, 0, 1)));
	}

	@Test
	public void geographicServerGridOnMercatorMap() throws Exception {
		server.close();
		server = new VectorTileServer(DATA, true);
		moveTo(0, 0, 1);
		Bitmap b = draw(view.addVectorTileLayer(server.url(), 1, true));
		assertTrue(blue(b, px(40, 35, 0, 0, 1)));
		// Both points lie inside the 20..60 × 20..50 polygon after reprojection, while latitude 60
		// lies north of it.
		assertTrue(blue(b, px(55, 45, 0, 0, 1)));
		assertFalse(blue(b, px(40, 60, 0, 0, 1)));
	}

	@Test
	public void utf8Decoder() {
		Utf8Decoder d = new Utf8Decoder();
		// 'a', 'é', '€' and the emoji take 1, 2, 3 and 4 bytes, for 10 bytes in all.
		byte[] ok = "aé€😀".getBytes(StandardCharsets.UTF_8);
		assertEquals("aé€😀", d.decode(ok, 0, ok.length));
		assertEquals("é", d.decode(ok, 1, 2));
		assertEquals("", d.decode(ok, 3, 0));
		// Offset 5 plus length 9 runs past the 10 bytes, so the result is null instead of a
		// string.
		assertNull(d.decode(ok, 5, 9));
		// cut off at the end
		assertEquals("aé\uFFFD", d.decode(ok, 0, 5));
		assertEquals("\uFFFD", d.decode(new byte[] { (byte) 0xF0, (byte) 0x9F }, 0, 2));
		// malformed: bad continuation keeps the next byte, stray continuation, surrogate, too big
		assertEquals("\uFFFDABC", d.decode(new byte[] { (byte) 0xE2, 'A', 'B', 'C' }, 0, 4));
		assertEquals("\uFFFDB", d.decode(new byte[] { (byte) 0x80, 'B' }, 0, 2));
		assertEquals("\uFFFD", d.decode(new byte[] { (byte) 0xED, (byte) 0xA0, (byte) 0x80 }, 0, 3));
		assertEquals("\uFFFDC", d.decode(new byte[] { (byte) 0xF4, (byte) 0x90, (byte) 0x80, (byte) 0x80, 'C' }, 0, 5));
	}

	@Test
	public void decodesGeometryCommands() throws IOException {
		// the examples of the Mapbox Vector Tile specification 2.1, section 4.3.5
		assertArrayEquals(new int[][] { { 25, 17 } }, VectorTileDecoder.geometry(1, new int[] { 9, 50, 34 }));
		// Command integer 9 is MoveTo with count 1, and 50 and 34 zigzag-decode to 25 and 17, so
		// the first part is (25, 17).
		assertArrayEquals(new int[][] { { 5, 7 }, { 3, 2 } }, VectorTileDecoder.geometry(1, new int[] { 17, 10, 14, 3, 9 }));
		assertArrayEquals(new int[][] { { 2, 2, 2, 10, 10, 10 }, { 1, 1, 3, 5 } },
				VectorTileDecoder.geometry(2, new int[] { 9, 4, 4, 18, 0, 16, 16, 0, 9, 17, 17, 10, 4, 8 }));
		assertArrayEquals(new int[][] { { 3, 6, 8, 12, 20, 34, 3, 6 } },
				VectorTileDecoder.geometry(3, new int[] { 9, 6, 12, 18, 10, 12, 24, 44, 15 }));
		try {
			// MoveTo with count 1 needs two values but only one is given, so decoding throws.
			VectorTileDecoder.geometry(2, new int[] { 9, 4 });
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void decodesServedTile() throws IOException {
		byte[] tile = server.tile(0, 0, 0);
		List<VectorTileDecoder.Layer> layers = new VectorTileDecoder().decode(tile);
		assertEquals(1, layers.size());
		assertEquals("features", layers.get(0).name);
		assertEquals(4096, layers.get(0).extent);
		List<VectorTileDecoder.Feature> fs = layers.get(0).features;
		// Feature types 3, 2 and 1 are polygon, line string and point, in the order of the
		// GeoJSON.
		assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(fs.get(0).type, fs.get(1).type, fs.get(2).type));
		assertEquals("湖", fs.get(0).properties.get("name"));
		// Numbers keep their kinds: 12.5 decodes as a double and 2 as a long.
		assertEquals(12.5, fs.get(0).properties.get("area"));
		assertEquals(2L, fs.get(1).properties.get("lanes"));
		// polygon ring closed, exterior clockwise on screen; point at lon -100 -> x = 80/360 * 4096
		int[] r = fs.get(0).parts[0];
		long area = 0;
		// This is the shoelace sum over consecutive vertices; in tile coordinates, where y grows
		// downward, a positive sum means clockwise on screen.
		for (int i = 0; i + 3 < r.length; i += 2)
			area += (long) r[i] * r[i + 3] - (long) r[i + 2] * r[i + 1];
		assertTrue(r.length == 10 && r[0] == r[8] && r[1] == r[9] && area > 0);
		// (-100 + 180) / 360 * 4096 ≈ 910.2, which rounds to 910.
		assertEquals(910, fs.get(2).parts[0][0]);
		try {
			// Cutting the last 3 bytes must make decoding fail rather than return partial layers.
			new VectorTileDecoder().decode(Arrays.copyOf(tile, tile.length - 3));
			fail();
		} catch (IOException expected) {
		}
	}
}
