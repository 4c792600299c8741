/*
 * Tests marker layers on a 400 by 300 view centred on map point (0, 0). Each test adds bitmap,
 * texture or text markers, paints the view into a bitmap and reads pixels to find where markers
 * are drawn and which one is on top. It then sends tap or long-press gestures to the map and
 * checks what the listener logged. Map settings are static and shared, so setUp resets the tile
 * scheme and projection before each view is built.
 */
package cn.braverex.ucmap.openGIS;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarkerLayerTest {
	/**
	 * PX turns map units into screen pixels at SCALE, so an offset of n / PX map units lands n
	 * pixels from the view centre. Map y grows upward, while screen y grows downward.
	 */
	static final double SCALE = 65536, PX = SCALE * 256 / (2 * MapSettings.HALF); // px per metre
	UCMapView v;
	final List<String> heard = new ArrayList<>();
	/**
	 * Logs each callback as one line of text so a test can check order, index, title, snippet and
	 * rounded coordinates in a single comparison. Returning true marks the gesture as consumed.
	 */
	final UCMarkerLayerListener listener = new UCMarkerLayerListener() {
		public boolean onItemSingleTapUp(int i, String t, String s, double lon, double lat) {
			heard.add("tap " + i + " " + t + " " + s + " " + Math.round(lon) + " " + Math.round(lat));
			return true;
		}

		public boolean onItemLongPress(int i, String t, String s, double lon, double lat) {
			heard.add("long " + i + " " + t);
			return true;
		}
	};

	@Before
	public void setUp() {
		MapSettings.tileScheme = null;
		MapSettings.projectionType = 0;
		v = new UCMapView(RuntimeEnvironment.getApplication());
		// These are exact MeasureSpecs of 400 and 300 px. With the layout, moveTo(0, 0, ...) puts
		// map point (0, 0) at pixel (200, 150).
		v.measure(400 | 0x40000000, 300 | 0x40000000);
		v.layout(0, 0, 400, 300);
		v.moveTo(0, 0, SCALE);
	}

	Bitmap frame() {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	boolean tap(boolean longPress, float x, float y) {
		// Sends the gesture straight to the map at screen (x, y). The result tells whether a
		// marker listener consumed it.
		return v.mMap.dispatch(longPress ? new LongPressGesture() : new TapGesture(), x, y);
	}

	@Test
	public void bitmapItemsAreDrawnWithOffsetsAndTappedThere() {
		UCMarkerLayer l = v.addMarkerLayer(listener);
		l.addBitmapItem(solid(10, 10, Color.RED), 0, 0, "a", "first");
		// The last argument moves the green box 5 px right, so its centre goes from 240 to 245 and
		// it covers x 240..249. That makes pixel 248 green and lets the tap at 249 hit it.
		l.addBitmapItem(solid(10, 10, Color.GREEN), 40 / PX, 0, "b", "second", 5);
		// The blue box sits 40 px below the centre, then moves 3 px right and 20 px down, spanning
		// x 198..207 and y 205..214. So (203, 210) is blue, and (200, 190), its unshifted centre,
		// is not.
		UCMarker c = l.addBitmapItem(solid(10, 10, Color.BLUE), 0, -40 / PX, "c", "third", 3, 20);
		Bitmap f = frame();
		assertEquals(Color.RED, f.getPixel(200, 150));
		assertEquals(Color.GREEN, f.getPixel(248, 150));
		assertEquals(Color.BLUE, f.getPixel(203, 210));
		assertNotEquals(Color.BLUE, f.getPixel(200, 190));
		assertEquals(3, l.getMarkerCount());
		assertSame(c, l.getMarker(2));
		assertEquals(-40 / PX, c.getY(), 1e-9);
		// hit-testing follows the anchor and the offsets
		assertTrue(tap(false, 249, 152));
		assertTrue(tap(true, 203, 212));
		assertFalse(tap(false, 200, 190));
		// Only the tap on the shifted green box and the long press on the shifted blue box reach
		// the listener. 96 is 40 / PX rounded, the green marker's x in map units.
		assertEquals("[tap 1 b second 96 0, long 2 c]", heard.toString());
	}

	@Test
	public void lowerItemsAreDrawnOverHigherOnes() {
		UCMarkerLayer l = v.addMarkerLayer(listener);
		// The red marker is 5 px lower on screen than the blue one. At (200, 153), where both 20
		// px boxes overlap, red is drawn on top and the tap picks it, reporting -5 / PX rounded to
		// -12.
		l.addBitmapItem(solid(20, 20, Color.RED), 0, -5 / PX, "low", "");
		l.addBitmapItem(solid(20, 20, Color.BLUE), 0, 0, "high", "");
		assertEquals(Color.RED, frame().getPixel(200, 153));
		tap(false, 200, 153);
		assertEquals("[tap 0 low  0 -12]", heard.toString());
	}

	@Test
	public void textureItemsLoadFilesAndMissingOnesStillAdd() throws Exception {
		File png = File.createTempFile("tex", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			solid(8, 8, Color.MAGENTA).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		UCMarkerLayer l = v.addMarkerLayer(null);
		l.addTextureItem("k", png.getPath(), 16, 16, 0, 0, "t", "s", 10f);
		// A path to a file that does not exist still adds a marker, so the count is 2.
		l.addTextureItem("k", "/no/such.png", 16, 16, 0, 0, "t2", "s", 0f, 0f);
		assertEquals(2, l.getMarkerCount());
		Bitmap f = frame();
		assertEquals(Color.MAGENTA, f.getPixel(200, 165));
		assertEquals(Color.MAGENTA, f.getPixel(193, 153));
		assertNotEquals(Color.MAGENTA, f.getPixel(200, 150));
		assertFalse(tap(false, 200, 160)); // no listener: not consumed
	}

	@Test
	public void textItemsAreAtlasRegionsDrawnAligned() {
		UCMarkerLayer l = v.addMarkerLayer(listener);
		l.addTextItem("Hello", android.graphics.Paint.Align.LEFT, 20, Color.YELLOW, 0, 0, "s", 4, 4);
		l.addTextItem("World", android.graphics.Paint.Align.RIGHT, 20, Color.RED, Color.CYAN, 0, 60 / PX, "s", 4, 4, 0f, 0f);
		MarkerItemLayer layer = (MarkerItemLayer) l.get();
		// Each text marker's symbol refers to a region of a shared bitmap through src. Every src
		// must be set, lie in an unrecycled bitmap and be larger than 40 by 20 px.
		for (Object it : layer.getItems()) {
			MarkerSymbol s = ((MarkerItem) it).symbol;
			assertNotNull(s.src);
			assertFalse(s.bitmap.isRecycled());
			assertTrue(s.src.width() > 40 && s.src.height() > 20);
		}
		Bitmap f = frame();
		// LEFT alignment starts "Hello" at the anchor, so there is yellow just right of x 200 and
		// none just left. RIGHT alignment ends the cyan-backed "World" at the anchor, 60 px above
		// the centre at y 90.
		assertEquals(Color.YELLOW, f.getPixel(202, 150));
		assertNotEquals(Color.YELLOW, f.getPixel(196, 150));
		assertEquals(Color.CYAN, f.getPixel(199, 90));
		assertNotEquals(Color.CYAN, f.getPixel(202, 90));
		assertTrue(tap(false, 199, 90));
		assertEquals("[tap 1 World s 0 " + Math.round(60 / PX) + "]", heard.toString());
	}

	@Test
	public void removeAndRefresh() {
		UCMarkerLayer l = v.addMarkerLayer(listener);
		UCMarker a = l.addBitmapItem(solid(10, 10, Color.RED), 0, 0, "a", "");
		l.addBitmapItem(solid(10, 10, Color.BLUE), 0, 0, "b", "");
		l.addBitmapItem(solid(10, 10, Color.GREEN), 0, 0, "c", "");
		// All three markers share one anchor and later ones paint over earlier ones, so removing
		// index 2 exposes blue.
		l.removeItem(2);
		assertEquals(Color.BLUE, frame().getPixel(200, 150));
		l.removeItem(l.getMarker(1));
		assertEquals(1, l.getMarkerCount());
		assertSame(a, l.getMarker(0));
		a.setBitmap(solid(10, 10, Color.BLACK));
		l.refresh();
		assertEquals(Color.BLACK, frame().getPixel(200, 150));
		l.removeAllItems();
		assertEquals(0, l.getMarkerCount());
		assertNotEquals(Color.BLACK, frame().getPixel(200, 150));
	}

	@Test
	public void sizedLayerDrawsItemsWithoutImageAsDots() {
		// A layer made with a size and colour draws a marker whose image failed to load as a blue
		// dot. The centre is blue but 8 px to the right is not, and a long press 3 px off centre
		// still hits it.
		UCMarkerLayer l = v.addMarkerLayer(listener, 12, Color.BLUE);
		l.addTextureItem("k", "/missing.png", 0, 0, 0, 0, "d", "s", 0f);
		Bitmap f = frame();
		assertEquals(Color.BLUE, f.getPixel(200, 150));
		assertNotEquals(Color.BLUE, f.getPixel(208, 150));
		assertTrue(tap(true, 203, 150));
	}

	@Test
	public void coordinatesPassFilterThenTileScheme() {
		MapSettings.setCoordinateFilter(new UCCoordinateFilter() {
			public double[] to(double x, double y) { return new double[] { x + 1, y + 2 }; }
			public double[] from(double x, double y) { return new double[] { x - 1, y - 2 }; }
		});
		MapSettings.tileScheme = new LinearProjection(0, 0, 0);
		// The given point passes through the filter's to() first, giving (11, 22), and then
		// through the tile scheme's column and row conversions.
		UCMarker m = v.addMarkerLayer(null).addBitmapItem(solid(2, 2, Color.RED), 10, 20, "t", "s");
		assertEquals(MapSettings.tileScheme.toColumn(11), m.getX(), 1e-9);
		assertEquals(MapSettings.tileScheme.toRow(22), m.getY(), 1e-9);
		// The static settings are put back so later tests build views without this filter or
		// scheme.
		MapSettings.setCoordinateFilter(null);
		MapSettings.tileScheme = null;
	}
}
