package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map: layers, position, viewport, animator and gesture switches of one MapViewBase.
 * Position changes reach layers implementing MapEngine.UpdateListener (event POSITION_EVENT), size changes reach them as
 * a reload (event CLEAR_EVENT), and both reach the mapListeners.
 */
class MapEngine {
	/** Update listener: layers implementing it get the map events. */
	interface UpdateListener {
		void onMapEvent(MapEvent event, MapState pos);
	}

	/** The position changed. */
	static final MapEvent POSITION_EVENT = new MapEvent();
	/** The map was cleared; layers reload. */
	static final MapEvent CLEAR_EVENT = new MapEvent();

	public final List<MapChangeListener> mapListeners = new CopyOnWriteArrayList<MapChangeListener>();
	/** The view's own feature layer, drawn above all listed layers. */
	public UCFeatureLayer maskLayer;

	private final MapViewBase view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Viewport viewport = new Viewport();
	private final LayerList layers = new LayerList(this);
	private final Animator animator = new Animator(this);
	private final Gestures gestures = new Gestures();

	/** Engine layer 0: holds the slot public indices skip; draws nothing. */
	static final class BaseLayer extends MapLayer {
		BaseLayer(MapEngine map) {
			super(map);
		}

		@Override
		public void draw(RenderFrame frame) {
		}
	}

	MapEngine(MapViewBase view) {
		this.view = view;
		layers.add(new BaseLayer(this));
		maskLayer = new UCFeatureLayer(this, null);
		attached(maskLayer.get());
	}

	LayerList getLayers() {
		return layers;
	}

	/** A copy of the current position. */
	MapState getState() {
		MapState s = new MapState();
		viewport.getPosition(s);
		return s;
	}

	Viewport getPixels() {
		return viewport;
	}

	Animator getAnimator() {
		return animator;
	}

	Gestures getGestures() {
		return gestures;
	}

	/** first = y, second = x in map units; angle and tilt stay. */
	void moveTo(double first, double second, double scale) {
		MapState s = getState();
		s.y = MapSettings.toPixelY(first);
		s.x = MapSettings.toPixelX(second);
		s.zoom = scale;
		moveTo(s);
	}

	/** Jumps to the position, ending any animation. */
	void moveTo(MapState s) {
		animator.cancel();
		apply(s);
	}

	double clampScale(double scale) {
		return Math.max(viewport.minScale, Math.min(viewport.maxScale, scale));
	}

	/**
	 * Sets the position (scale clamped) and tells layers and listeners, even when it is the same
	 * position: a move is also how callers ask for a reload (UCMapView.refresh's 1e-13 nudge is
	 * lost at large scales).
	 */
	void apply(MapState s) {
		MapState n = new MapState();
		n.copyFrom(s);
		n.zoom = clampScale(n.zoom);
		viewport.set(n, viewport.width, viewport.height);
		changed(POSITION_EVENT);
	}

	void setSize(int w, int h) {
		viewport.set(getState(), w, h);
		changed(CLEAR_EVENT);
	}

	private void changed(MapEvent event) {
		MapState s = getState();
		for (MapLayer l : layers.toArray(new MapLayer[0]))
			if (l instanceof UpdateListener)
				((UpdateListener) l).onMapEvent(event, s);
		MapLayer mask = maskLayer == null ? null : maskLayer.get();
		if (mask instanceof UpdateListener)
			((UpdateListener) mask).onMapEvent(event, s);
		for (MapChangeListener l : mapListeners)
			l.onMapChanged(this, getState());
		requestRedraw();
	}

	/** A new layer hears the current position once. */
	void attached(MapLayer layer) {
		if (layer instanceof UpdateListener)
			((UpdateListener) layer).onMapEvent(POSITION_EVENT, getState());
	}

	/** The scale in the caller's units: without the tile scheme's 2^getZoom() factor. */
	double userScale(double zoom) {
		return MapSettings.tileScheme == null ? zoom : zoom / (1 << MapSettings.tileScheme.getZoom());
	}

	/** Paints the background, then every visible layer in range, in list order, then the mask. */
	void draw(Canvas canvas) {
		MapState p = getState();
		RenderFrame frame = new RenderFrame(canvas, p, viewport.width, viewport.height);
		MapBackground.draw(canvas);
		double s = userScale(p.zoom);
		for (MapLayer l : layers.toArray(new MapLayer[0]))
			draw(l, frame, s);
		if (maskLayer != null)
			draw(maskLayer.get(), frame, s);
	}

	private void draw(MapLayer l, RenderFrame frame, double scale) {
		if (!l.isVisible() || !l.inScale(scale))
			return;
		int save = frame.canvas.save();
		try {
			l.draw(frame);
		} catch (RuntimeException e) {
			Log.e("MapEngine", "layer " + l + " failed to draw", e);
		} finally {
			frame.canvas.restoreToCount(save);
		}
	}

	/** Hands a tap or long press to the layers, top-down, until one takes it. */
	boolean dispatch(GestureType gesture, float x, float y) {
		GestureEvent e = new GestureEvent(x, y);
		double s = userScale(getState().zoom);
		MapLayer mask = maskLayer == null ? null : maskLayer.get();
		if (offer(mask, gesture, e, s))
			return true;
		MapLayer[] all = layers.toArray(new MapLayer[0]);
		for (int i = all.length - 1; i >= 0; i--)
			if (offer(all[i], gesture, e, s))
				return true;
		return false;
	}

	private static boolean offer(MapLayer l, GestureType g, GestureEvent e, double s) {
		return l instanceof GestureListener && l.isVisible() && l.inScale(s) && ((GestureListener) l).onGestureTap(g, e);
	}

	/** Runs r later on the map's (main) thread. */
	boolean post(Runnable r) {
		return handler.post(r);
	}

	boolean postDelayed(Runnable r, long delay) {
		return handler.postDelayed(r, delay);
	}

	void removeCallbacks(Runnable r) {
		handler.removeCallbacks(r);
	}

	/** View width in pixels. */
	int getWidth() {
		return viewport.width;
	}

	/** View height in pixels. */
	int getHeight() {
		return viewport.height;
	}

	/** Asks for a redraw; safe from any thread. */
	void requestRedraw() {
		view.postInvalidate();
	}
}
