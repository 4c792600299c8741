/*
 * Every MotionEvent reaches onTouch, which feeds it to the ScaleGestureDetector, handles
 * two-finger moves itself, then feeds the GestureDetector, whose callbacks land in this class's
 * listener methods. Each map change reads map.getState(), edits the returned state and hands it to
 * moveTo or the animator. lastAngle, lastMidY and multi carry state between events of one touch
 * sequence. The user listeners may be null and can be replaced at any time.
 */
package cn.braverex.ucmap.openGIS;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touches into map changes and forwards every gesture to the user's listeners. Taps, long
 * presses and double taps go to the layers first (TapGesture, LongPressGesture, DoubleTapGesture); a double tap nobody
 * takes zooms in. Drag moves (move switch), pinch zooms, two-finger turn rotates (rotation
 * switch) and a two-finger vertical drag tilts (tilt switch).
 */
final class GestureHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		ScaleGestureDetector.OnScaleGestureListener {
	private final MapEngine map;
	private final GestureDetector detector;
	private final ScaleGestureDetector scaler;
	private GestureDetector.OnGestureListener userGestures;
	private GestureDetector.OnDoubleTapListener userDoubleTaps;
	/**
	 * NaN means no baseline yet, so the first two-finger move after a reset only records the angle
	 * and midpoint and changes nothing.
	 */
	private double lastAngle = Double.NaN;
	private float lastMidY = Float.NaN;
	/**
	 * Set by any two-finger move and cleared only on the next ACTION_DOWN, so a pinch or twist
	 * does not also pan through onScroll for the rest of that touch.
	 */
	private boolean multi;

	GestureHandler(Context context, MapEngine map) {
		this.map = map;
		detector = new GestureDetector(context, this);
		detector.setOnDoubleTapListener(this);
		scaler = new ScaleGestureDetector(context, this);
	}

	void setListeners(GestureDetector.OnGestureListener g, GestureDetector.OnDoubleTapListener d) {
		userGestures = g;
		userDoubleTaps = d;
	}

	boolean onTouch(MotionEvent e) {
		// The scaler sees every event first, so onScale can change the zoom before twoFingers
		// handles the same move event.
		scaler.onTouchEvent(e);
		if (e.getPointerCount() == 2 && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			multi = true;
			twoFingers(e);
		} else if (e.getPointerCount() != 2) {
			lastAngle = Double.NaN;
			lastMidY = Float.NaN;
		}
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			multi = false;
			// before the detector: a double tap's onDoubleTap comes ahead of onDown for the same event
			map.getAnimator().cancel();
		}
		detector.onTouchEvent(e);
		return true;
	}

	private void twoFingers(MotionEvent e) {
		// Angle in degrees of the line from finger 0 to finger 1, in the range -180 to 180.
		double angle = Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
		float midY = (e.getY(0) + e.getY(1)) / 2;
		MapState s = map.getState();
		if (!Double.isNaN(lastAngle) && map.getGestures().isRotation())
			s.angle = (float) ((s.angle + angle - lastAngle) % 360);
		if (!Float.isNaN(lastMidY) && map.getGestures().isTilt())
			s.tilt = Math.max(0, Math.min(65, s.tilt + (lastMidY - midY) / 4));
		lastAngle = angle;
		lastMidY = midY;
		map.moveTo(s);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (userGestures != null)
			userGestures.onDown(e);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		if (userGestures != null)
			userGestures.onShowPress(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Layers get the tap before the user listener, but the user listener is called either way;
		// the tap counts as taken if either took it.
		boolean taken = map.dispatch(new TapGesture(), e.getX(), e.getY());
		return (userGestures != null && userGestures.onSingleTapUp(e)) || taken;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		// dx and dy are the distance scrolled since the last callback, old minus new, so a finger
		// moving 10 px right gives dx = -10. The screen point (w/2 - 10, h/2) becomes the new
		// centre, so the map content follows the finger.
		if (!multi && map.getGestures().isMove()) {
			// The point under the finger follows it: the centre moves against the finger.
			Viewport v = map.getPixels();
			PlanePoint p = new PlanePoint();
			v.toNormal(map.getWidth() / 2.0 + dx, map.getHeight() / 2.0 + dy, p);
			MapState s = map.getState();
			s.x = p.x;
			s.y = p.y;
			map.moveTo(s);
		}
		if (userGestures != null)
			userGestures.onScroll(e1, e2, dx, dy);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Layers see the long press first; the user listener is called whatever they return.
		map.dispatch(new LongPressGesture(), e.getX(), e.getY());
		if (userGestures != null)
			userGestures.onLongPress(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
		// Flings do not move the map; they only reach the user listener.
		return userGestures != null && userGestures.onFling(e1, e2, vx, vy);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return userDoubleTaps != null && userDoubleTaps.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// The user listener gets the double tap before the layers, the reverse of the single-tap
		// order; only if neither takes it does the zoom double over 250 ms.
		boolean user = userDoubleTaps != null && userDoubleTaps.onDoubleTap(e);
		if (!user && !map.dispatch(new DoubleTapGesture(), e.getX(), e.getY())) {
			MapState s = map.getState();
			s.zoom *= 2;
			map.getAnimator().animate(250, s);
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return userDoubleTaps != null && userDoubleTaps.onDoubleTapEvent(e);
	}

	@Override
	public boolean onScale(ScaleGestureDetector d) {
		MapState s = map.getState();
		// The factor is the span ratio since the previous callback, so the factors multiply: 1.1
		// then 1.1 gives 1.21 overall.
		s.zoom *= d.getScaleFactor();
		map.moveTo(s);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector d) {
		// Returning true keeps the detector sending onScale for this gesture.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector d) {
	}
}
