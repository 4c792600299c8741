/*
 * Draws GeoJSON feature layers in a 400 by 300 UCMapView centred on map origin 0, 0 at scale 256,
 * then checks single pixels or counts of a colour in rendered frames. Feature positions are given
 * in pixels from the view centre and turned into map units through PX, so expected screen points
 * can be read straight off the data. Every draw goes through frame(), which first drains the main
 * looper and the SimpleWorker queue. Other cases dispatch tap gestures to the engine and record
 * what the listener hears. They also cover search filters, CRS transforms and the geometry helpers
 * in Arithmetic and AbstractVectorLayer.Job.
 */
package cn.braverex.ucmap.openGIS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jeo.data.Cursor;
import org.jeo.geojson.GeoJSONReader;
import org.jeo.vector.Feature;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureLayerTest {
	/**
	 * At zoom SCALE, 256 * SCALE pixels cover the full 2 * MapSettings.HALF span, so dividing
	 * pixels by PX gives map units.
	 */
	static final double SCALE = 256, PX = SCALE * 256 / (2 * MapSettings.HALF); // px per metre
	static final int BG = 0xFFF0F0F0, RED = Color.RED, BLUE = Color.BLUE, GREEN = Color.GREEN;
	UCMapView v;
	final List<String> heard = new ArrayList<>();
	/**
	 * Each callback records the feature name and the distance rounded to a whole number, then
	 * returns true because add on a list returns true, which marks the gesture as taken.
	 */
	final UCFeatureLayerListener listener = new UCFeatureLayerListener() {
		public boolean onItemSingleTapUp(UCFeatureLayer l, Feature f, double d) {
			return heard.add("tap " + f.get("name") + " " + Math.round(d));
		}

		public boolean onItemLongPress(UCFeatureLayer l, Feature f, double d) {
			return heard.add("long " + f.get("name") + " " + Math.round(d));
		}
	};

	// positions in px right of / above the view centre (200, 150)
	static String coord(double x, double y) {
		// Screen y grows downwards, so a point at coord(100, 80) lands on screen at (300, 70).
		return "[" + x / PX + "," + y / PX + "]";
	}

	static String feature(String name, String kind, String type, String coords) {
		return "{\"type\":\"Feature\",\"properties\":{\"name\":\"" + name + "\",\"kind\":\"" + kind
				+ "\"},\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coords + "}}";
	}

	static String box(double x0, double y0, double x1, double y1) {
		// The ring repeats its first corner at the end, which closes the polygon.
		return "[[" + coord(x0, y0) + "," + coord(x1, y0) + "," + coord(x1, y1) + "," + coord(x0, y1) + "," + coord(x0, y0) + "]]";
	}

	static String featureCollection(String... fs) {
		return "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", fs) + "]}";
	}

	// A: screen x 50..150, y 150..250; B: y 200, x 220..380; C at (300, 70); D: x 50..150, y 50..130
	static final String[] FS = { feature("北湖", "a", "Polygon", box(-150, -100, -50, 0)),
			feature("长江路", "a", "LineString", "[" + coord(20, -50) + "," + coord(180, -50) + "]"),
			feature("学校", "b", "Point", coord(100, 80)), feature("南湖", "b", "Polygon", box(-150, 20, -50, 100)) };
	static final String DATA = featureCollection(FS);

	@Before
	public void setUp() {
		// Static settings are put back to a plain projection and background before each case,
		// since earlier cases may have changed them.
		MapSettings.tileScheme = null;
		MapSettings.projectionType = 0;
		MapBackground.setColor(BG);
		// simplifyTolerance is static and simplifyToleranceStraightensSmallBends changes it, so it
		// is reset here.
		GeoJsonLayer.useSemaphore = false;
		JtsLayer.simplifyTolerance = 0.5f;
		v = new UCMapView(RuntimeEnvironment.getApplication());
		// 0x40000000 is View.MeasureSpec.EXACTLY, so the view measures exactly 400 by 300.
		v.measure(400 | 0x40000000, 300 | 0x40000000);
		v.layout(0, 0, 400, 300);
		// With the centre on the origin, coord() offsets map directly onto pixels from (200, 150).
		v.moveTo(0, 0, SCALE);
	}

	Bitmap frame() throws Exception {
		// The loop runs three rounds because work done in one round can queue more on the looper
		// or on the workers. Each wait must end within 10 seconds.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(SimpleWorker.awaitIdle(10000));
		}
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	Bitmap refreshed() throws Exception {
		v.refresh();
		return frame();
	}

	static Vector<Feature> read(String json) {
		Vector<Feature> out = new Vector<>();
		for (Feature x : new GeoJSONReader().features(new StringReader(json)))
			out.add(x);
		return out;
	}

	UCFeatureLayer layer(String json) {
		UCFeatureLayer l = v.addFeatureLayer(listener);
		// The arguments are point size, line width, outline colour and fill colour, as checked in
		// the first case: blue outlines and red fills.
		l.setData(read(json), 8, 4, "#0000ff", "#ff0000");
		return l;
	}

	boolean tap(boolean longPress, float x, float y) {
		// The result is true only when some layer takes the gesture at those screen pixels.
		return v.mMap.dispatch(longPress ? new LongPressGesture() : new TapGesture(), x, y);
	}

	static List<Object> names(Cursor c) {
		List<Object> out = new ArrayList<>();
		for (Object x : c)
			out.add(((Feature) x).get("name"));
		return out;
	}

	/**
	 * Both ranges are half-open, so x1 and y1 themselves are not counted.
	 */
	static int count(Bitmap b, int color, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (b.getPixel(x, y) == color)
					n++;
		return n;
	}

	/**
	 * Writes an 8 by 8 PNG of one colour to a temporary file and returns its path, for use as a
	 * line or point pattern.
	 */
	static String png(int color) throws Exception {
		File file = File.createTempFile("tex", ".png");
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void geojsonFromStreamAndFileIsDrawnWithItsWidthColoursAndBufferSize() throws Exception {
		// Point size 8 and line width 6 here; A's inside is filled red and its outline is blue.
		v.addGeojsonLayer(new ByteArrayInputStream(DATA.getBytes("UTF-8")), "UTF-8", 8, 6, "#0000ff", "#ff0000");
		Bitmap f = frame();
		assertEquals(RED, f.getPixel(100, 200));
		assertEquals(BLUE, f.getPixel(100, 250)); // outline on A's lower edge
		// Line B runs along screen y 200 and is blue; a 6 px width covers roughly y 197 to 203.
		assertEquals(BLUE, f.getPixel(300, 202));
		assertEquals(BG, f.getPixel(300, 205)); // line 6 px wide
		assertEquals(RED, f.getPixel(300, 70)); // point: circle of radius 8, outlined
		assertEquals(BLUE, f.getPixel(308, 70));
		// 13 px from the point's centre lies past the radius-8 circle and its outline.
		assertEquals(BG, f.getPixel(313, 70));
		File file = File.createTempFile("data", ".geojson");
		Files.write(file.toPath(), DATA.getBytes("UTF-8"));
		// The file form is added in synchronized mode, and the mode is switched off again once
		// that frame has been taken.
		UCMapView.setSynchronizedMode(true);
		v.addGeojsonLayer(file.getPath(), "UTF-8", 4, 2, "#00ff00", "#ffff00");
		f = frame();
		UCMapView.setSynchronizedMode(false);
		// The second layer lies on top, so its yellow fill hides the first layer's red at A.
		assertEquals(Color.YELLOW, f.getPixel(100, 200));
		assertEquals(GREEN, f.getPixel(300, 200));
		// The new green line is only 2 px wide, so 2 px below it the blue of the first layer's
		// wider line still shows.
		assertEquals(BLUE, f.getPixel(300, 202));
	}

	@Test
	public void setDataSetStyleAndWhereFiltersPickTheRules() throws Exception {
		UCFeatureLayer l = v.addFeatureLayer(listener);
		l.setData(read(DATA), 8, 4, "#0000ff", "#ff0000");
		assertEquals(RED, refreshed().getPixel(100, 200));
		l.setStyle(8, 4, "#000000", "#00ff00");
		assertEquals(GREEN, refreshed().getPixel(100, 200));
		// Each UCStyle here starts with a where clause, so only features whose kind matches it are
		// drawn with that rule.
		UCStyle a = new UCStyle("kind = 'a'", 8, 4, "#000000", "#00ff00");
		UCStyle b = new UCStyle("kind = 'b'", 8, 4, "#000000", "#0000ff");
		Vector<UCStyle> both = new Vector<>(Arrays.asList(a, b));
		l.setStyles(both);
		assertSame(both, l.getStyles());
		Bitmap f = refreshed();
		assertEquals(GREEN, f.getPixel(100, 200));
		// (100, 90) lies inside D, whose kind is b.
		assertEquals(BLUE, f.getPixel(100, 90));
		l.setStyle(b);
		assertSame(b, l.getStyle());
		f = refreshed();
		assertEquals(BG, f.getPixel(100, 200)); // kind a matches no rule now
		assertEquals(BLUE, f.getPixel(100, 90));
		// setData without style arguments is followed by setStyle(a), so A is drawn green again.
		l.setData(read(DATA));
		l.setStyle(a);
		assertEquals(GREEN, refreshed().getPixel(100, 200));
		// After clear the layer draws nothing, and A's pixel shows the background.
		l.clear();
		assertEquals(BG, refreshed().getPixel(100, 200));
	}

	@Test
	public void lineTypesAndTextures() throws Exception {
		UCFeatureLayer l = layer(DATA);
		l.setStyle(new UCStyle(null, null, 0, 0, 2, 4, "#0000ff", 10, "#ff0000"));
		Bitmap f = refreshed();
		assertEquals(BLUE, f.getPixel(300, 200));
		assertEquals(RED, f.getPixel(300, 204)); // the wider second line below
		l.setStyle(new UCStyle(null, null, 0, 0, 1, 6, "#0000ff", 0, null));
		f = refreshed();
		// Rows 199 and 200 from x 220 to 379 are scanned; more than 40 blue and more than 40 white
		// pixels show a dashed line over a white one.
		assertTrue(count(f, BLUE, 220, 199, 380, 201) > 40); // dashes over a white line
		assertTrue(count(f, Color.WHITE, 220, 199, 380, 201) > 40);
		String tex = png(GREEN);
		l.setStyle(new UCStyle(null, tex, 8, 8, 4, 4, "#000000", 0, null));
		f = refreshed();
		assertEquals(GREEN, f.getPixel(300, 200));
		// 12 px below the line's axis still lies inside a 30 px wide textured line.
		assertEquals(GREEN, f.getPixel(300, 212)); // textured lines are 30 px wide
		l.setStyle(new UCStyle(null, png(Color.MAGENTA), 10, 10));
		f = refreshed();
		assertEquals(Color.MAGENTA, f.getPixel(300, 70)); // a point drawn with its pattern
		// 7 px below point C lies outside the drawn pattern.
		assertEquals(BG, f.getPixel(300, 77));
		l.setStyle(new UCStyle(null, "/no/such.png", 10, 10));
		f = refreshed();
		assertEquals(BG, f.getPixel(300, 70)); // a missing pattern leaves out the point alone
		assertEquals(RED, f.getPixel(100, 200));
		// two rules with different special line types each keep their own
		l.setData(read(featureCollection(FS[1], feature("南路", "b", "LineString", "[" + coord(20, -100) + "," + coord(180, -100) + "]"))));
		l.setStyles(new Vector<>(Arrays.asList(new UCStyle("kind = 'a'", null, 0, 0, 1, 6, "#0000ff", 0, null),
				new UCStyle("kind = 'b'", tex, 8, 8, 4, 4, "#000000", 0, null))));
		f = refreshed();
		assertTrue(count(f, BLUE, 220, 199, 380, 201) > 40);
		// Kind b gets the green texture while kind a keeps its dashes, so the two rules' line
		// types do not interfere.
		assertEquals(GREEN, f.getPixel(300, 250));
	}

	@Test
	public void editingInMemory() throws Exception {
		UCFeatureLayer l = v.addFeatureLayer(listener);
		assertFalse(l.isEditMode());
		// Passing an empty vector switches the layer into edit mode, which isEditMode reports.
		l.setData(new Vector<>(), 8, 4, "#0000ff", "#ff0000");
		assertTrue(l.isEditMode());
		Hashtable<String, Object> h = new Hashtable<>();
		// A point buffered by 20 / PX map units gives a disc of 20 px radius around the view
		// centre.
		h.put("geometry", new WKTReader().read("POINT(0 0)").buffer(20 / PX));
		h.put("name", "E");
		Feature e = l.addFeature(h);
		assertEquals(RED, refreshed().getPixel(200, 150));
		// The new geometry sits 100 px east, so after the update the red disc appears at (300,
		// 150).
		h.put("geometry", new WKTReader().read("POINT(" + 100 / PX + " 0)").buffer(20 / PX));
		Feature e2 = l.updateFeature(e, h);
		Bitmap f = refreshed();
		assertEquals(BG, f.getPixel(200, 150));
		assertEquals(RED, f.getPixel(300, 150));
		assertTrue(l.deleteFeature(e2));
		// A feature already removed cannot be deleted again, so the second call returns false.
		assertFalse(l.deleteFeature(e2));
		assertEquals(BG, refreshed().getPixel(300, 150));
	}

	@Test
	public void extentFieldsAndGeometryType() throws Exception {
		UCFeatureLayer l = layer(featureCollection(feature("北湖", "a", "Polygon", box(-150, -100, -50, 0)),
				feature("南湖", "b", "Polygon", box(-150, 20, -50, 100))));
		// The extent spans both boxes: x from -150 px and y up to 100 px, turned into map units.
		Envelope e = l.getFullExtent();
		assertEquals(-150 / PX, e.getMinX(), 1e-6);
		assertEquals(100 / PX, e.getMaxY(), 1e-6);
		// The layer reports three fields, and the one at index 2 is kind.
		assertEquals(3, l.getFieldCount());
		assertEquals("kind", l.getField(2).name());
		assertEquals(String.class, l.getField("name").type());
		assertEquals(3, l.getGeometryType());
	}

	@Test
	public void searchWithChineseTextLimitAndBox() throws Exception {
		UCFeatureLayer l = layer(DATA);
		// The where text holds Chinese characters directly; LIKE '%湖' matches both names ending in
		// 湖, in data order.
		assertEquals(Arrays.asList("北湖"), names(l.searchFeature("name = '北湖'", 0, 0, 0, 0, 0, 0)));
		assertEquals(Arrays.asList("北湖", "南湖"), names(l.searchFeature("name LIKE '%湖'", 0, 0, 0, 0, 0, 0)));
		// The second argument caps the result count, so only one of the features with kind a comes
		// back.
		assertEquals(1, names(l.searchFeature("kind = 'a'", 1, 0, 0, 0, 0, 0)).size());
		// box given as lonMin, latMin, lonMax, latMax: holds only 南湖
		assertEquals(Arrays.asList("南湖"),
				names(l.searchFeature("name LIKE '%湖'", 0, 0, -160 / PX, 10 / PX, -40 / PX, 110 / PX)));
		// the escape of non-ASCII text keeps plain 's' and 'e' around it
		l.setData(read(featureCollection(feature("lakes湖e", "a", "Point", coord(0, 0)))));
		// The name mixes ASCII letters with a Chinese character, and an exact match must still
		// find it.
		assertEquals(Arrays.asList("lakes湖e"), names(l.searchFeature("name = 'lakes湖e'", 0, 0, 0, 0, 0, 0)));
	}

	/**
	 * Walks the linked list of the layer renderer's buckets and adds up the items held in text
	 * buckets, that is, the labels queued for the last draw.
	 */
	int labels(UCFeatureLayer l) {
		int n = 0;
		for (RenderBucket b = l.get().renderer.buckets.head; b != null; b = b.next)
			if (b instanceof db)
				n += ((db) b).items.size();
		return n;
	}

	@Test
	public void labelsAreDrawnWithoutOverlaps() throws Exception {
		UCFeatureLayer l = layer(DATA);
		// With no name field set, no label is drawn and the frame has no black pixels.
		assertEquals(0, count(refreshed(), Color.BLACK, 0, 0, 400, 300));
		l.setNameField("name");
		assertEquals("name", l.getNameField());
		Bitmap f = refreshed();
		// 北湖 covers screen x 50 to 150 and y 150 to 250, and its black label text is counted
		// inside that region.
		assertTrue(count(f, Color.BLACK, 40, 180, 150, 240) > 20); // 北湖 near its vertex average
		assertEquals(4, labels(l));
		// a second point right beside the first: its label would overlap and is dropped
		l.setData(read(featureCollection(feature("甲", "a", "Point", coord(0, 0)), feature("乙", "a", "Point", coord(4, 3)), feature("丙", "a", "Point", coord(0, -100)))));
		refreshed();
		assertEquals(2, labels(l));
		// A second layer is added on top, so for this frame that layer clears the shared label
		// boxes.
		layer(DATA); // the top layer clears the label boxes after each draw
		refreshed();
		v.deleteLayer(v.getLayerCount() - 1); // now l does, or its own boxes block its labels
		refreshed();
		// Two frames are drawn so that boxes left by the removed layer are cleared before labels
		// are counted.
		refreshed();
		assertEquals(2, labels(l));
		UCMapView.setSynchronizedMode(true);
		try {
			// a number where the label text is read fails l's draw; later draws still run
			l.setData(read(featureCollection(FS[2].replace("\"学校\"", "7"))));
			layer(featureCollection(FS[0]));
			refreshed();
			// A's red fill from the other layer still shows after the failed draw.
			assertEquals(RED, refreshed().getPixel(100, 200));
		} finally {
			UCMapView.setSynchronizedMode(false);
		}
	}

	@Test
	public void tapsAndLongPressesReachTheListenerWithTheNearestFeature() throws Exception {
		// 医院 lies at screen (330, 70), 30 px right of 学校 at (300, 70).
		UCFeatureLayer l = layer(featureCollection(FS[0], FS[1], FS[2], feature("医院", "b", "Point", coord(130, 80))));
		l.setSearchRadius(30);
		assertEquals(30, l.getSearchRadius(), 0);
		frame();
		// Inside a polygon the distance is 0. The long press at (303, 74) is 3 px across and 4 px
		// down from 学校, 5 px in all.
		assertTrue(tap(false, 100, 200)); // inside 北湖
		assertTrue(tap(false, 300, 205)); // 5 px below the line
		assertTrue(tap(true, 303, 74)); // 5 px from 学校
		// From (322, 70), 医院 is 8 px away and 学校 22 px away; the nearer feature wins.
		assertTrue(tap(false, 322, 70)); // 医院 is 8 px away, 学校 22
		// No feature lies within the 30 px search radius of (380, 20), so the tap is not taken.
		assertFalse(tap(false, 380, 20));
		assertEquals(Arrays.asList("tap 北湖 0", "tap 长江路 5", "long 学校 5", "tap 医院 8"), heard);
		l.setListener(null);
		assertNull(l.getListener());
		// Without a listener the layer no longer takes the tap.
		assertFalse(tap(false, 100, 200));
	}

	@Test
	public void simplifyToleranceStraightensSmallBends() throws Exception {
		// The middle vertex lies 8 px above the straight line from end to end, on screen y 192
		// rather than 200.
		String bent = featureCollection(feature("L", "a", "LineString", "[" + coord(20, -50) + "," + coord(100, -42) + "," + coord(180, -50) + "]"));
		UCFeatureLayer l = layer(bent);
		// The tolerance is static and applies to all layers; setUp sets it back to 0.5.
		UCFeatureLayer.setSimplifyTolerance(0);
		assertEquals(BLUE, refreshed().getPixel(300, 192));
		UCFeatureLayer.setSimplifyTolerance(5);
		Bitmap f = refreshed();
		// With tolerance 5 the middle vertex is dropped, so the line runs straight along y 200.
		assertEquals(BG, f.getPixel(300, 192));
		assertEquals(BLUE, f.getPixel(300, 200));
	}

	@Test
	public void crsTransformsRunFromDataToMapWhenDrawing() throws Exception {
		CRSFactory cf = new CRSFactory();
		CoordinateReferenceSystem wgs = cf.createFromParameters("wgs", "+proj=longlat +datum=WGS84 +no_defs");
		CoordinateReferenceSystem merc = cf.createFromParameters("merc",
				"+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +no_defs");
		UCFeatureLayer l = v.addFeatureLayer(listener);
		l.setCoordinateReferenceSystem(wgs, merc);
		assertSame(wgs, l.getCRS());
		assertSame(merc, l.getOutputCRS());
		// 100 px east is 100 / PX metres. Dividing by 6378137 * pi / 180, about 111319.49 metres
		// per degree at the equator in spherical Mercator, gives degrees.
		double deg = 100 / PX / 111319.49079; // 100 px east, in degrees
		l.setData(read(featureCollection(feature("T", "a", "Point", "[" + deg + ",0]"))), 8, 4, "#0000ff", "#ff0000");
		assertEquals(RED, refreshed().getPixel(300, 150));
		// The tap is 2 px from T, well inside the search radius.
		assertTrue(tap(false, 302, 150));
		assertEquals(1, heard.size()); // distances are in data units (degrees) over map units per px
		assertTrue(heard.get(0).startsWith("tap T "));
		WKTReader r = new WKTReader();
		Geometry p = r.read("POINT(" + deg + " 0)");
		// The envelope is computed before cloning, so the clone's envelope must be refreshed after
		// the transform rather than kept.
		p.getEnvelopeInternal(); // cached before the clone is made
		Geometry moved = l.transformGeometryClone(p, wgs);
		assertEquals(100 / PX, moved.getCoordinate().x, 1e-3);
		assertEquals(100 / PX, moved.getEnvelopeInternal().getMaxX(), 1e-3);
		// The clone form leaves the source geometry in degrees, while transformGeometry changes p
		// itself.
		assertEquals(deg, p.getCoordinate().x, 0);
		l.transformGeometry(p, wgs);
		assertEquals(100 / PX, p.getCoordinate().x, 1e-3);
		// Transforming an envelope from the output CRS back to the data CRS turns 100 / PX metres
		// into deg.
		assertEquals(deg, l.transformEnvelopeClone(new Envelope(0, 100 / PX, 0, 0), merc).getMaxX(), 1e-9);
	}

	@Test
	public void visibilityAndScaleRange() throws Exception {
		UCFeatureLayer l = layer(DATA);
		assertEquals(RED, refreshed().getPixel(100, 200));
		l.setVisible(false);
		assertFalse(l.getVisible());
		assertEquals(BG, frame().getPixel(100, 200));
		// A hidden layer takes no taps.
		assertFalse(tap(false, 100, 200));
		l.setVisible(true);
		assertEquals(RED, refreshed().getPixel(100, 200));
		// The view stays at SCALE, so a minimum of twice that hides the layer. A maximum of half
		// SCALE then hides it the same way.
		l.setMinScale(SCALE * 2);
		assertEquals(BG, frame().getPixel(100, 200));
		l.setMinScale(0);
		l.setMaxScale(SCALE / 2);
		assertEquals(SCALE / 2, l.getMaxScale(), 0);
		assertEquals(BG, frame().getPixel(100, 200));
	}

	@Test
	public void nearestChoiceAndContainmentRules() {
		WKTReader r = new WKTReader();
		try {
			com.vividsolutions.jts.geom.Point p = (com.vividsolutions.jts.geom.Point) r.read("POINT(5 5)");
			// The distance from (5, 5) to (8, 9) is the 3-4-5 triangle.
			assertEquals(5, Arithmetic.Distance(p, (com.vividsolutions.jts.geom.Point) r.read("POINT(8 9)")), 1e-9);
			// The nearest point on the segment from (2, 0) to (2, 10) is (2, 5), 3 away. On the
			// segment x = 8 from y -4 to 4 it is the end (8, 4), at hypot(3, 1).
			assertEquals(3, Arithmetic.GetNearest(p, (com.vividsolutions.jts.geom.LineString) r.read("LINESTRING(0 0, 2 0, 2 10)")), 1e-9);
			assertEquals(Math.hypot(3, 1), Arithmetic.GetNearest(p, (com.vividsolutions.jts.geom.LineString) r.read("LINESTRING(8 -4, 8 4)")), 1e-9);
			com.vividsolutions.jts.geom.Polygon holed = (com.vividsolutions.jts.geom.Polygon) r.read("POLYGON((0 0, 10 0, 10 10, 0 10, 0 0), (4 4, 6 4, 6 6, 4 6, 4 4))");
			// (5, 5) lies in the hole, so the holed polygon does not contain it, while (2, 2) in
			// the solid part is contained.
			assertFalse(Arithmetic.EntireContains(holed, p));
			assertTrue(Arithmetic.EntireContains(holed, (com.vividsolutions.jts.geom.Point) r.read("POINT(2 2)")));
			float[] xy = { 9, 9, 1, 2, 3, 4, 0, 0 };
			// The pairs at offsets 2 and 4 are (1, 2) and (3, 4), giving 1 * 3 + 2 * 4 = 11.
			assertEquals(11, AbstractVectorLayer.Job.dotProduct(xy, 2, 4), 0);
			// The pair at 4 minus the pair at 2, (3, 4) - (1, 2), is written at offset 6 as (2,
			// 2).
			AbstractVectorLayer.Job.subtract(xy, 6, 4, 2);
			assertArrayEquals(new float[] { 2, 2 }, Arrays.copyOfRange(xy, 6, 8), 0);
		} catch (com.vividsolutions.jts.io.ParseException e) {
			fail(e.getMessage());
		}
	}
}
