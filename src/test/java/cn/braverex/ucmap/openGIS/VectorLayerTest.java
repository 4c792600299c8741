/*
 * Draws a 400×300 map view, centred on the origin at a fixed scale, into bitmaps and checks single
 * pixels to test vector layers, screen overlays, the scale bar and the location marker. Each test
 * builds geometries from screen-pixel offsets with geometry() and adds them to a layer of the
 * view. It then calls frame() to render and asserts colours at screen positions worked out from
 * those offsets. setUp clears the static MapSettings fields before making each view, because their
 * state would otherwise carry over from one test to the next. Taps reach screen layers through the
 * map's gesture dispatch rather than real touch events.
 */
package cn.braverex.ucmap.openGIS;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VectorLayerTest {
	/**
	 * PX turns metres into screen pixels at SCALE, so dividing a pixel offset by PX gives the map
	 * offset that lands on it.
	 */
	static final double SCALE = 65536, PX = SCALE * 256 / (2 * MapSettings.HALF); // px per metre
	static final GeometryFactory GF = new GeometryFactory();
	/**
	 * The view under test; the location test swaps in a second view here so that frame() draws
	 * that one.
	 */
	UCMapView v;

	@Before
	public void setUp() {
		// These are statics, so a tile scheme or projection left by another test would move every
		// expected pixel.
		MapSettings.tileScheme = null;
		MapSettings.projectionType = 0;
		v = view();
	}

	static UCMapView view() {
		UCMapView v = new UCMapView(RuntimeEnvironment.getApplication());
		// 0x40000000 is the exact-size measure spec mode, so the view takes exactly 400×300 and
		// its centre pixel is (200, 150).
		v.measure(400 | 0x40000000, 300 | 0x40000000);
		v.layout(0, 0, 400, 300);
		v.moveTo(0, 0, SCALE);
		return v;
	}

	/**
	 * Renders the current view state into a new bitmap, so each call reflects every change made
	 * since the previous one.
	 */
	Bitmap frame() {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** a geometry from screen px offsets of the centre: x right, y up */
	static Geometry geometry(double... xy) {
		// Each pair becomes one coordinate; for example (40, 20) becomes (40/PX, 20/PX) metres,
		// which draws 40 px right of and 20 px above the centre pixel.
		Coordinate[] cs = new Coordinate[xy.length / 2];
		for (int i = 0; i < cs.length; i++)
			cs[i] = new Coordinate(xy[2 * i] / PX, xy[2 * i + 1] / PX);
		// A single pair gives a point, a closed run of at least four pairs gives a polygon, and
		// anything else gives a line string.
		return cs.length == 1 ? GF.createPoint(cs[0])
				: cs[0].equals(cs[cs.length - 1]) && cs.length > 3 ? GF.createPolygon(GF.createLinearRing(cs), null)
				: GF.createLineString(cs);
	}

	@Test
	public void vectorItemsAreDrawnRestyledAndRemovedByEqualGeometry() {
		UCVectorLayer l = v.addVectorLayer();
		l.addPoint(geometry(0, 0), 6.0, Color.RED, 2f);
		l.addLine(geometry(-40, 20, 40, 20), 4f, Color.BLUE);
		l.addPolygon(geometry(-120, -20, -80, -20, -80, 20, -120, 20, -120, -20), 2f, Color.BLACK, Color.GREEN, 1f);
		l.addPolygon(GF.createMultiPolygon(null), 2f, Color.BLACK, Color.GREEN, 1f); // ignored
		Bitmap f = frame();
		// The point has radius 6 around the centre pixel: the pixel 5 px out is black and the
		// pixel 10 px out is not red.
		assertEquals(Color.RED, f.getPixel(200, 150));
		assertEquals(Color.BLACK, f.getPixel(205, 150));
		assertNotEquals(Color.RED, f.getPixel(210, 150));
		// The line lies 20 px up at y = 130 with width 4, so y = 134 falls outside it.
		assertEquals(Color.BLUE, f.getPixel(200, 130));
		assertNotEquals(Color.BLUE, f.getPixel(200, 134));
		// The square spans x 80..120; its middle is the fill colour and its left edge is the
		// stroke colour.
		assertEquals(Color.GREEN, f.getPixel(100, 150));
		assertEquals(Color.BLACK, f.getPixel(80, 150));
		// found again by equal, newly built geometries
		assertTrue(l.updatePointStyle(geometry(0, 0), 10.0, Color.CYAN, 0f));
		assertTrue(l.updateLineStyle(geometry(-40, 20, 40, 20), 8f, Color.YELLOW));
		assertTrue(l.updatePolygonStyle(geometry(-120, -20, -80, -20, -80, 20, -120, 20, -120, -20), 0f, Color.BLACK, Color.MAGENTA, 0f));
		// A point 1 px away is a different geometry, so no item is found and nothing is restyled.
		assertFalse(l.updatePointStyle(geometry(1, 0), 10.0, Color.CYAN, 0f));
		f = frame();
		// The new radius of 10 now reaches 8 px out, and the line width of 8 now covers y = 133.
		assertEquals(Color.CYAN, f.getPixel(208, 150));
		assertEquals(Color.YELLOW, f.getPixel(200, 133));
		assertEquals(Color.MAGENTA, f.getPixel(81, 150));
		// Removal also matches by equal geometry, so the polygon, which is not removed, keeps
		// drawing.
		l.remove(geometry(0, 0));
		l.remove(geometry(-40, 20, 40, 20));
		f = frame();
		assertNotEquals(Color.CYAN, f.getPixel(200, 150));
		assertNotEquals(Color.YELLOW, f.getPixel(200, 130));
		assertEquals(Color.MAGENTA, f.getPixel(100, 150));
	}

	@Test
	public void geometryIsSwappedOnlyForEqualDimension() {
		UCVectorLayer l = v.addVectorLayer();
		l.addPoint(geometry(0, 0), 5.0, Color.RED, 0f);
		// Swapping a point for a line string is refused because their dimensions differ.
		assertFalse(l.updateGeometry(geometry(0, 0), geometry(0, 0, 10, 10)));
		// A multipoint has the same dimension as a point, so the swap is accepted and the item now
		// draws 40 px right, at x = 240.
		assertTrue(l.updateGeometry(geometry(0, 0), GF.createMultiPoint(new Coordinate[] { new Coordinate(40 / PX, 0) })));
		Bitmap f = frame();
		assertEquals(Color.RED, f.getPixel(240, 150));
		assertNotEquals(Color.RED, f.getPixel(200, 150));
		// the entry stays registered under the old geometry
		assertTrue(l.updatePointStyle(geometry(0, 0), 5.0, Color.BLUE, 0f));
		assertEquals(Color.BLUE, frame().getPixel(240, 150));
	}

	@Test
	public void visibilityAndScaleRangeHideTheLayer() {
		UCVectorLayer l = v.addVectorLayer();
		l.addPoint(geometry(0, 0), 5.0, Color.RED, 0f);
		l.setVisible(false);
		assertFalse(l.getVisible());
		assertNotEquals(Color.RED, frame().getPixel(200, 150));
		l.setVisible(true);
		// A minimum scale of twice the current scale puts the view outside the layer's range and
		// hides it.
		l.setMinScale(SCALE * 2);
		assertNotEquals(Color.RED, frame().getPixel(200, 150));
		// The range SCALE/2..SCALE*2 contains the current scale, so the point is drawn again.
		l.setMinScale(SCALE / 2);
		l.setMaxScale(SCALE * 2);
		assertEquals(Color.RED, frame().getPixel(200, 150));
	}

	@Test
	public void screenLayersSitAtTheirAnchorsRotateAndHearTaps() {
		List<String> heard = new ArrayList<>();
		UCScreenLayerListener li = new UCScreenLayerListener() {
			public boolean onItemSingleTapUp(UCScreenLayer s) { heard.add("tap " + s.getName()); return true; }
			public boolean onItemLongPress(UCScreenLayer s) { heard.add("long " + s.getName()); return true; }
		};
		Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		// The top half of the bitmap stays red and the bottom half turns blue, so a sampled colour
		// shows which way up the image is drawn.
		for (int y = 10; y < 20; y++) for (int x = 0; x < 20; x++) bmp.setPixel(x, y, Color.BLUE);
		UCScreenLayer a = v.addScreenLayer(bmp, 5, 5, li);
		a.setName("a");
		// This layer gets no name, so its tap reports the default name seen in the final
		// assertion.
		UCScreenLayer b = v.addScreenLayer(bmp, UCMapView.Position.BOTTOM_RIGHT, 10, 4, li);
		Bitmap f = frame();
		assertEquals(Color.RED, f.getPixel(200, 147)); // centre + (5, 5): 195..215 x 145..165
		assertEquals(Color.BLUE, f.getPixel(200, 163));
		assertEquals(Color.RED, f.getPixel(375, 278)); // 370..390 x 276..296
		// From the top-left corner, offsets 10 and 4 put the image at x 10..30 and y 4..24, so
		// (12, 6) is in the red half.
		b.setBitmap(bmp, UCMapView.Position.TOP_LEFT, 10, 4);
		assertEquals(Color.RED, frame().getPixel(12, 6));
		// Centred on the right edge with no offset, the image spans x 380..400 and y 140..160, so
		// y = 157 falls in the blue half.
		b.setBitmap(bmp, UCMapView.Position.CENTER_RIGHT, 0, 0);
		assertEquals(Color.BLUE, frame().getPixel(385, 157));
		b.setAngle(90); // the red top turns to the right side
		f = frame();
		assertEquals(Color.RED, f.getPixel(398, 150));
		assertEquals(Color.BLUE, f.getPixel(382, 150));
		b.setAngle(180);
		// At 180 degrees the blue half is on top, so (390, 142) is blue.
		assertEquals(Color.BLUE, frame().getPixel(390, 142));
		Bitmap big = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		big.eraseColor(Color.GREEN);
		b.setBitmap(big, UCMapView.Position.CENTER_RIGHT, 0, 0);
		b.setAngle(90); // turned in a buffer of the new size: 360..400 x 130..170
		assertEquals(Color.GREEN, frame().getPixel(365, 135));
		// The tap at the centre hits the first layer, the long press at (390, 150) hits the
		// second, and (100, 100) hits neither, so it returns false and records nothing.
		assertTrue(v.mMap.dispatch(new TapGesture(), 200, 150));
		assertTrue(v.mMap.dispatch(new LongPressGesture(), 390, 150));
		assertFalse(v.mMap.dispatch(new TapGesture(), 100, 100));
		assertEquals("[tap a, long UCScreenLayer]", heard.toString());
	}

	@Test
	public void scaleBarValueFollowsTheScale() {
		// A first argument of 10 with 192 px gives 1000, and a first argument of 1 gives 100.
		assertEquals(1000, ScaleBarLayer.pick(ScaleUnit.METRIC, 10, 192));
		assertEquals(100, ScaleBarLayer.pick(ScaleUnit.METRIC, 1, 192));
		assertEquals(1, ScaleBarLayer.pick(ScaleUnit.METRIC, 100, 0)); // none fits
		assertEquals("2 km", ScaleUnit.METRIC.label(2000));
		// The metres per pixel at the current view equals 1/PX.
		assertEquals(1 / PX, ScaleBarLayer.metersPerPixel(v.mMap), 1e-6);
		assertNotNull(v.addScaleBar());
		// A second bar is added at the top right; the existing comment below gives where each bar
		// ends.
		v.addScaleBar(UCMapView.Position.TOP_RIGHT);
		Bitmap f = frame(); // 200 m = 84 px from x 9, y 296; top right ends at 391, y 36
		assertEquals(Color.BLACK, f.getPixel(40, 296));
		assertNotEquals(Color.BLACK, f.getPixel(100, 296));
		assertEquals(Color.BLACK, f.getPixel(385, 36));
		// Doubling the scale makes the bar longer than 84 px, so x = 100 on the bottom bar turns
		// black.
		v.moveTo(0, 0, SCALE * 2);
		assertEquals(Color.BLACK, frame().getPixel(100, 296));
	}

	@Test
	public void locationLayerShowsItsMarkerOncePositioned() {
		assertNotNull(v.addLocationLayer());
		// Adding a second location layer to the same view returns null.
		assertNull(v.addLocationLayer(Color.RED));
		assertNotEquals(0xFF2A7FFF, frame().getPixel(200, 150)); // hidden until positioned
		v.setLocationPosition(0, 0, 0);
		Bitmap f = frame();
		assertEquals(0xFF2A7FFF, f.getPixel(200, 150));
		// A fresh view is needed to test the custom colour, since this view already holds a
		// location layer.
		UCMapView w = view();
		w.addLocationLayer(Color.RED);
		w.setLocationPosition(0, 0, 50);
		v = w;
		// The third argument, 50, becomes a circle of 50*PX px, and the sample sits 3 px inside
		// its right edge, where red must dominate green.
		int p = frame().getPixel(200 + (int) (50 * PX) - 3, 150);
		assertTrue(Integer.toHexString(p), Color.red(p) > Color.green(p) + 40);
	}
}
