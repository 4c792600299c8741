/*
 * Eases the map from its current position to a target. animate records the start, fixes the end
 * and calls run at once. run then applies an interpolated state and reposts itself every FRAME ms
 * until the duration has passed, when it applies the end exactly. cancel stops a pending step. The
 * start, end and cur states are reused by every animation.
 */
package cn.braverex.ucmap.openGIS;

import android.os.SystemClock;

/**
 * Moves the map to a target over a duration, one step per frame on the map's thread. x, y and
 * the angle change along the easing curve, the scale geometrically.
 */
final class Animator implements Runnable {
	static final long FRAME = 16;

	private final MapEngine map;
	private final MapState start = new MapState(), end = new MapState(), cur = new MapState();
	private long startTime, duration;
	private boolean running;
	Easing easing = Easing.QUAD_INOUT;

	Animator(MapEngine map) {
		this.map = map;
	}

	public boolean isRunning() {
		return running;
	}

	public void animate(long duration, MapState target) {
		cancel();
		map.getPixels().getPosition(start);
		end.copyFrom(target);
		end.zoom = map.clampScale(end.zoom);
		// Takes the short way round: from 350 to 10, d is -340, becomes 20, and end.angle is 370.
		float d = (end.angle - start.angle) % 360;
		if (d > 180) d -= 360;
		if (d < -180) d += 360;
		end.angle = start.angle + d;
		this.duration = Math.max(0, duration);
		startTime = SystemClock.uptimeMillis();
		running = true;
		run();
	}

	/** Centres the box and picks the scale that shows all of it. */
	public void animate(long duration, MapBounds b) {
		double x1 = MapSettings.toPixelX(b.minX), x2 = MapSettings.toPixelX(b.maxX);
		double y1 = MapSettings.toPixelY(b.minY), y2 = MapSettings.toPixelY(b.maxY);
		MapState t = map.getState();
		t.x = (x1 + x2) / 2;
		t.y = (y1 + y2) / 2;
		// Width and height of at least 1 avoid dividing by zero; a box of zero size in both axes
		// keeps the current zoom.
		double w = Math.max(map.getWidth(), 1), h = Math.max(map.getHeight(), 1);
		double dx = Math.abs(x2 - x1) * TileKey.tileSize, dy = Math.abs(y2 - y1) * TileKey.tileSize;
		if (dx > 0 || dy > 0)
			t.zoom = Math.min(dx > 0 ? w / dx : Double.MAX_VALUE, dy > 0 ? h / dy : Double.MAX_VALUE);
		animate(duration, t);
	}

	public void cancel() {
		if (running) {
			running = false;
			map.removeCallbacks(this);
		}
	}

	@Override
	public void run() {
		if (!running)
			return;
		long t = SystemClock.uptimeMillis() - startTime;
		// A duration of 0 lands here on the first call, so the end is applied and no frame is
		// posted.
		if (t >= duration) {
			running = false;
			map.apply(end);
			return;
		}
		double f = ease(easing, (double) t / duration);
		cur.x = start.x + (end.x - start.x) * f;
		cur.y = start.y + (end.y - start.y) * f;
		// Geometric: from zoom 1 to 4, f = 0.5 gives 2.
		cur.zoom = start.zoom * Math.pow(end.zoom / start.zoom, f);
		cur.angle = (float) (start.angle + (end.angle - start.angle) * f);
		cur.tilt = (float) (start.tilt + (end.tilt - start.tilt) * f);
		map.apply(cur);
		map.postDelayed(this, FRAME);
	}

	static double ease(Easing e, double t) {
		switch (e) {
		case SINE_INOUT:
			return -0.5 * (Math.cos(Math.PI * t) - 1);
		case EXPO_OUT:
			return t >= 1 ? 1 : 1 - Math.pow(2, -10 * t);
		case QUAD_INOUT:
			return inOut(t, 2);
		case CUBIC_INOUT:
			return inOut(t, 3);
		case QUART_INOUT:
			return inOut(t, 4);
		case QUINT_INOUT:
			return inOut(t, 5);
		default:
			return t;
		}
	}

	private static double inOut(double t, int p) {
		// t = 0.25 with p = 2 gives 0.125; t = 0.75 gives 0.875.
		return t < 0.5 ? Math.pow(2 * t, p) / 2 : 1 - Math.pow(2 - 2 * t, p) / 2;
	}
}
