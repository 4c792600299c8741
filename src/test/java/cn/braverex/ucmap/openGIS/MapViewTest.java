/*
 * Puts a 400 by 300 UCMapView into a Robolectric activity and checks its public wrapper: the layer
 * list, visibility and scale ranges, position and zoom conversions under tile schemes and
 * coordinate filters, rotation and tilt, animation, listeners and touch gestures. Probe layers
 * fill the view with one colour and log each gesture offered to them, so draw order and gesture
 * order show in the centre pixel and the log. Clock-driven behaviour, such as animation and
 * gesture timing, is advanced with idle() on the main looper's clock. tearDown resets the static
 * MapSettings left over by a case.
 */
package cn.braverex.ucmap.openGIS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	Activity activity;
	UCMapView view;
	List<String> log = new ArrayList<>();

	/** A layer painting one colour over the view and logging the gestures it is offered. */
	class Probe extends MapLayer implements GestureListener {
		final String name; final int color; boolean take;
		Probe(String name, int color, boolean take) { super(view.mMap); this.name = name; this.color = color; this.take = take; }
		@Override public void draw(RenderFrame f) { f.canvas.drawColor(color); }
		@Override public boolean onGestureTap(GestureType g, GestureEvent e) {
			// Tap and long press are named; any other gesture type, such as a double tap, is
			// logged as other.
			log.add(name + (g instanceof TapGesture ? " tap " : g instanceof LongPressGesture ? " long " : " other ") + (int) e.getX() + "," + (int) e.getY());
			return take;
		}
	}

	@Before public void setUp() {
		MapSettings.setTileScheme((Projection) null);
		MapSettings.projectionType = 0;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new UCMapView(activity);
		activity.setContentView(view, new ViewGroup.LayoutParams(400, 300));
		// The looper is drained so the activity's layout pass runs before the explicit measure and
		// layout.
		shadowOf(Looper.getMainLooper()).idle();
		view.setBackgroundColor(Color.WHITE);
		int w = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), h = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		view.measure(w, h);
		view.layout(0, 0, 400, 300);
	}

	@After public void tearDown() { MapSettings.setCoordinateFilter(null); MapSettings.setTileScheme((Projection) null); }

	/**
	 * The probe goes straight into the engine's layer list, and the returned adapter is the handle
	 * the view's index methods report.
	 */
	UCLayer add(Probe p) { UCLayer l = new LayerAdapter(p); view.mMap.getLayers().addLayer(p); return l; }

	int pixel() {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b.getPixel(200, 150);
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up use the same event time, so a pair sent back to back counts as a quick tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Moves the main looper's clock forward and runs what falls due, which drives animation and
	 * gesture timeouts.
	 */
	void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	@Test public void bothConstructorsAndOneLayer() {
		UCMapView inflated = new UCMapView(activity, Robolectric.buildAttributeSet().build());
		assertEquals(0, inflated.getLayerCount());
		UCVectorLayer vl = view.addVectorLayer();
		assertEquals(1, view.getLayerCount());
		assertSame(vl, view.getLayer(0));
	}

	@Test public void layerIndexIsEngineIndexMinusOne() {
		UCLayer a = add(new Probe("a", Color.RED, false)), b = add(new Probe("b", Color.GREEN, false)), c = add(new Probe("c", Color.BLUE, false));
		assertEquals(3, view.getLayerCount());
		// The engine list holds one more layer than the wrapper reports, so wrapper index i is
		// engine index i + 1.
		assertEquals(4, view.mMap.getLayers().size());
		assertSame(a, view.getLayer(0));
		assertSame(c, view.getLayer(2));
		assertNull(view.getLayer(3));
		assertNull(view.getLayer(-1));
		// Moving index 0 to 2 turns a, b, c into b, c, a; moving a back to 0 restores a, b, c.
		view.moveLayer(0, 2);
		assertSame(b, view.getLayer(0));
		assertSame(a, view.getLayer(2));
		view.moveLayer(a, 0);
		assertSame(a, view.getLayer(0));
		assertSame(c, view.getLayer(2));
		view.deleteLayer(1);
		assertSame(c, view.getLayer(1));
		view.deleteLayer(a);
		assertEquals(1, view.getLayerCount());
		assertSame(c, view.getLayer(0));
		// An index past the end is ignored and the count stays at 1.
		view.deleteLayer(5);
		assertEquals(1, view.getLayerCount());
	}

	@Test public void visibilityBothFormsAndDrawOrder() {
		add(new Probe("a", Color.RED, false));
		UCLayer b = add(new Probe("b", Color.GREEN, false));
		assertEquals(Color.GREEN, pixel());
		// Hiding b uncovers a's red, and b's state reads the same by index or by handle.
		view.setLayerVisible(1, false);
		assertFalse(view.getLayerVisible(1));
		assertFalse(view.getLayerVisible(b));
		assertEquals(Color.RED, pixel());
		view.setLayerVisible(b, true);
		assertTrue(view.getLayerVisible(1));
		assertEquals(Color.GREEN, pixel());
		// An index with no layer reports not visible.
		assertFalse(view.getLayerVisible(7));
	}

	@Test public void scaleRangeHidesLayer() {
		UCLayer l = add(new Probe("a", Color.RED, false));
		// At scale 100 a minimum of 200 hides the layer; at 300 it shows, until a maximum of 250
		// hides it again.
		view.moveTo(0, 0, 100);
		l.setMinScale(200);
		assertEquals(Color.WHITE, pixel());
		view.zoomTo(300.0);
		assertEquals(Color.RED, pixel());
		l.setMaxScale(250);
		assertEquals(Color.WHITE, pixel());
	}

	@Test public void backgroundColor() {
		view.setBackgroundColor(Color.YELLOW);
		assertEquals(Color.YELLOW, pixel());
	}

	@Test public void moveZoomAndReadBack() {
		view.moveTo(1000, -2000, 64);
		Point p = view.getPosition();
		assertEquals(1000, p.getX(), 1e-6);
		assertEquals(-2000, p.getY(), 1e-6);
		assertEquals(64, view.getScale(), 1e-9);
		assertEquals(64, view.getZoomScale(), 1e-9);
		// Scale 64 is 2 to the 6th, so level 6. zoomTo with an int sets a level, 9 giving 512;
		// with a double it sets a scale, and 100 falls in level 6.
		assertEquals(6, view.getZoomLevel());
		view.zoomTo(9);
		assertEquals(512, view.getScale(), 1e-9);
		view.zoomTo(100.0);
		assertEquals(6, view.getZoomLevel());
		view.moveTo(5, 6, 32, 30f, 10f);
		assertEquals(30f, view.getAngle(), 1e-6);
		view.moveTo(5, 6, 32, -90f, 0f);
		// -90 degrees is reported as 270.
		assertEquals(270f, view.getAngle(), 1e-6);
		assertEquals(5, view.getPosition().getX(), 1e-6);
	}

	@Test public void tileSchemeShiftsZoomAndUnits() {
		// The scheme shifts levels by 10: scale 2 is level 1, while the engine zoom is 2048, 2 to
		// the 11th, and zoomTo(3) becomes engine level 13.
		MapSettings.setTileScheme(new LinearProjection(100, 200, 0));
		view.moveTo(100 + 11650.844444444445, 200, 2);
		assertEquals(2048, view.mMap.getState().zoom, 1e-9);
		// A point 11650.844444444445 units east of the scheme origin x 100 gives normalised x (1 +
		// 180) / 360.
		assertEquals((1 + 180) / 360.0, view.mMap.getState().x, 1e-12);
		assertEquals(2, view.getScale(), 1e-9);
		assertEquals(1, view.getZoomLevel());
		view.zoomTo(3);
		assertEquals(13, view.mMap.getState().getLevel());
		assertEquals(100 + 11650.844444444445, view.getPosition().getX(), 1e-6);
	}

	@Test public void filterRunsBeforeTileScheme() {
		UCCoordinateFilter f = new UCCoordinateFilter() {
			public double[] to(double x, double y) { return new double[] { x * 2, y + 1 }; }
			public double[] from(double x, double y) { return new double[] { x / 2, y - 1 }; }
		};
		// The filter doubles x and adds 1 to y before the tile scheme runs, so (10, 20) enters the
		// scheme as (20, 21).
		view.setCoordinateFilter(f);
		assertSame(f, view.getCoordinateFilter());
		MapSettings.setTileScheme(new LinearProjection(0, 0, 0));
		view.moveTo(10, 20, 1);
		double col = 20 / 11650.844444444445, row = 21 / 11650.844444444445;
		assertEquals((col + 180) / 360, view.mMap.getState().x, 1e-12);
		assertEquals((90 - row) / 360, view.mMap.getState().y, 1e-12);
		assertEquals(10, view.getPosition().getX(), 1e-6);
		assertEquals(20, view.getPosition().getY(), 1e-6);
		Point s = view.fromMapPoint(10, 20);
		// Read back through the filter's from, the position is (10, 20) again and sits at the view
		// centre (200, 150).
		assertEquals(200, s.getX(), 1e-6);
		assertEquals(150, s.getY(), 1e-6);
		Point m = view.toMapPoint(250, 100);
		Point back = view.fromMapPoint(m.getX(), m.getY());
		assertEquals(250, back.getX(), 1e-6);
		assertEquals(100, back.getY(), 1e-6);
		Envelope e = new Envelope(0, 4, 0, 6);
		view.refresh(e);
		// The envelope centre (2, 3) passes the filter as (4, 4), and the engine y scaled by the
		// same factor reads 4.
		assertEquals(4, view.mMap.getState().getY() * 11650.844444444445, 1e-6);
	}

	@Test public void screenMapRoundTripWithRotation() {
		view.moveTo(300000, 4000000, 1 << 12, 40f, 0f);
		Point m = view.toMapPoint(200, 150);
		assertEquals(300000, m.getX(), 1e-6);
		assertEquals(4000000, m.getY(), 1e-6);
		Point s = view.fromMapPoint(310000, 3990000);
		Point back = view.toMapPoint((float) s.getX(), (float) s.getY());
		// With a 40 degree turn, a point 10000 units off the centre makes the round trip to within
		// 1 unit.
		assertEquals(310000, back.getX(), 1);
		assertEquals(3990000, back.getY(), 1);
		assertNotEquals(200, s.getX(), 1);
	}

	@Test public void tiltLeansTheMapAndPointsAgree() {
		view.moveTo(0, 0, 1 << 12, 30f, 0f);
		Point flat = view.fromMapPoint(4000, 3000);
		view.moveTo(0, 0, 1 << 12, 30f, 45f);
		Point s = view.fromMapPoint(4000, 3000);
		// At 45 degrees of tilt the point, above the centre, moves down towards y 150 compared
		// with its flat screen position.
		assertTrue(s.getY() > flat.getY() && s.getY() < 150); // the far side, at the top, comes nearer
		Point back = view.toMapPoint((float) s.getX(), (float) s.getY());
		assertEquals(4000, back.getX(), 1);
		assertEquals(3000, back.getY(), 1);
		view.addVectorLayer().addPoint(new com.vividsolutions.jts.geom.GeometryFactory().createPoint(
				new com.vividsolutions.jts.geom.Coordinate(4000, 3000)), 2.0, Color.RED, 0f);
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		assertEquals(Color.RED, b.getPixel((int) Math.round(s.getX()), (int) Math.round(s.getY())));
		// The red point is drawn where the tilted conversion puts it, and its flat position stays
		// white.
		assertEquals(Color.WHITE, b.getPixel((int) Math.round(flat.getX()), (int) Math.round(flat.getY())));
	}

	@Test public void scaleLimits() {
		view.setMaxScale(1000);
		view.setMinScale(10);
		view.zoomTo(5000.0);
		assertEquals(1000, view.getScale(), 1e-9);
		view.zoomTo(2);
		assertEquals(10, view.getScale(), 1e-9);
		MapSettings.setTileScheme(new LinearProjection(0, 0, 0));
		// Under a tile scheme the limits stay in user scale units, so zoomTo(9.0) is clamped to 4.
		view.setMaxScale(4);
		view.zoomTo(9.0);
		assertEquals(4, view.getScale(), 1e-9);
	}

	@Test public void animateBothForms() {
		view.moveTo(0, 0, 16);
		// The first argument is the duration in ms: half way through, x lies between 0 and 10000,
		// and after 1100 ms the animation has ended at 10000 and scale 64.
		view.animateTo(1000, 10000, 20000, 64);
		assertTrue(view.mMap.getAnimator().isRunning());
		idle(500);
		double mid = view.getPosition().getX();
		assertTrue(mid > 0 && mid < 10000);
		idle(600);
		assertFalse(view.mMap.getAnimator().isRunning());
		assertEquals(10000, view.getPosition().getX(), 1e-6);
		assertEquals(64, view.getScale(), 1e-9);
		view.animateTo(300, 0, 0, 16, 90f, 20f);
		idle(400);
		assertEquals(90f, view.getAngle(), 1e-4);
		view.refresh(400, new Envelope(-1000, 1000, -500, 500));
		idle(500);
		assertEquals(0, view.getPosition().getX(), 1e-6);
		// At scale s one map unit is s * 256 / 40075016.6855784 pixels, so a 2000 unit wide
		// envelope fills the 400 px width at this scale.
		assertEquals(400 / (2000.0 * 256 / 40075016.6855784), view.getScale(), 1e-6);
	}

	@Test public void listenerWrappersBindUnbindAndRefresh() {
		int[] calls = { 0 };
		UCMapViewListener l = () -> calls[0]++;
		view.bind(l);
		view.moveTo(1, 2, 1e6);
		assertEquals(1, calls[0]);
		// Each moveTo and refresh reaches the listener once, so the count goes from 1 to 2.
		view.refresh(); // the 1e-13 nudge vanishes at this scale; the refresh must still happen
		assertEquals(2, calls[0]);
		view.unbind(l);
		view.moveTo(3, 4, 4);
		assertEquals(2, calls[0]);
		// Unbinding a listener that is no longer bound does nothing, and binding null throws.
		view.unbind(l);
		try { view.bind(null); fail(); } catch (NullPointerException expected) { }
	}

	@Test public void tapsGoTopDownAndReachUserListeners() {
		add(new Probe("low", Color.RED, true));
		Probe high = new Probe("high", Color.GREEN, false);
		add(high);
		List<String> user = new ArrayList<>();
		view.setListener(new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onSingleTapUp(MotionEvent e) { user.add("tap"); return false; }
			@Override public void onLongPress(MotionEvent e) { user.add("long"); }
		}, null);
		touch(MotionEvent.ACTION_DOWN, 50, 60);
		touch(MotionEvent.ACTION_UP, 50, 60);
		// The top layer, high, is offered the tap first and lets it pass, so low sees it next.
		assertEquals(List.of("high tap 50,60", "low tap 50,60"), log);
		high.take = true;
		log.clear();
		// A pause before the next down keeps the new touch from pairing with the last tap, and the
		// 1000 ms hold turns it into a long press.
		idle(1000);
		touch(MotionEvent.ACTION_DOWN, 70, 80);
		idle(1000);
		touch(MotionEvent.ACTION_UP, 70, 80);
		// high now takes the long press, so low never sees it, yet the user listener has heard
		// both the tap and the long press.
		assertEquals(List.of("high long 70,80"), log);
		assertEquals(List.of("tap", "long"), user);
	}

	/**
	 * Two taps 100 ms apart at one spot make a double tap; the pauses before and after keep it
	 * apart from other touches.
	 */
	void doubleTap() {
		idle(1000);
		touch(MotionEvent.ACTION_DOWN, 120, 80);
		touch(MotionEvent.ACTION_UP, 120, 80);
		idle(100);
		touch(MotionEvent.ACTION_DOWN, 120, 80);
		touch(MotionEvent.ACTION_UP, 120, 80);
		idle(1000);
	}

	@Test public void doubleTapZoomsInUnlessTakenAndTouchStopsAnimation() {
		view.moveTo(0, 0, 512);
		doubleTap();
		// A double tap not taken by anyone doubles the scale, 512 to 1024.
		assertEquals(1024, view.getScale(), 1e-9);
		boolean[] take = { true };
		view.setListener(null, new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onDoubleTap(MotionEvent e) { return take[0]; }
		});
		doubleTap();
		// A user double-tap listener that returns true stops the zoom, and so does a layer that
		// takes the double tap.
		assertEquals(1024, view.getScale(), 1e-9);
		take[0] = false;
		add(new Probe("layer", Color.RED, true));
		doubleTap();
		assertEquals(1024, view.getScale(), 1e-9);
		assertTrue(log.contains("layer other 120,80"));
		view.animateTo(1000, 10000, 0, 64);
		idle(100);
		touch(MotionEvent.ACTION_DOWN, 120, 80);
		// A new touch down stops a running animation.
		assertFalse(view.mMap.getAnimator().isRunning());
	}

	@Test public void moveRotationTiltSwitches() {
		view.moveTo(0, 0, 1024);
		// With move switched off, a drag leaves the position at x 0.
		view.move(false);
		assertFalse(view.move());
		drag();
		assertEquals(0, view.getPosition().getX(), 1e-6);
		view.move(true);
		drag();
		// Dragging the map 100 px to the right moves the centre west, to x below 0.
		assertTrue(view.getPosition().getX() < 0);
		view.rotation(false);
		view.tilt(false);
		assertFalse(view.rotation());
		assertFalse(view.tilt());
		view.rotation(true);
		assertTrue(view.rotation());
	}

	void drag() {
		idle(1000);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Five moves of 20 px each, 10 ms apart, drag from x 100 to 200 at y 100.
		for (int i = 1; i <= 5; i++) { idle(10); touch(MotionEvent.ACTION_MOVE, 100 + 20 * i, 100); }
		touch(MotionEvent.ACTION_UP, 200, 100);
	}

	@Test public void maskLayerAndVersion() {
		assertNotNull(view.getMaskLayer());
		// Each call returns the same mask layer instance.
		assertSame(view.getMaskLayer(), view.getMaskLayer());
		assertEquals("2.8.0", view.getVersion());
	}
}
