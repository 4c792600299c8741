package cn.braverex.ucmap.openGIS;

/**
 * Base of every engine layer. A layer is drawn when it is visible and the view's scale (in the
 * user's units, see MapEngine.userScale) lies within [minScale, maxScale].
 */
abstract class MapLayer {
	/** The UCLayer wrapping this layer, if any. */
	public Object owner;
	protected final MapEngine map;
	/** Renderer; may be null. */
	protected BucketRenderer renderer;
	private volatile boolean visible = true;
	private double minScale = 0;
	private double maxScale = Double.MAX_VALUE;

	protected MapLayer(MapEngine map) {
		this.map = map;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (map != null)
			map.requestRedraw();
	}

	public boolean isVisible() {
		return visible;
	}

	public double getMinScale() {
		return minScale;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
		if (map != null)
			map.requestRedraw();
	}

	public double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
		if (map != null)
			map.requestRedraw();
	}

	boolean inScale(double scale) {
		return scale >= minScale && scale <= maxScale;
	}

	/** Called when the layer leaves the map. */
	void onDetach() {
	}

	/** Paints the layer on frame.canvas. */
	public void draw(RenderFrame frame) {
		if (renderer != null) {
			renderer.update(frame);
			renderer.render(frame);
		}
	}
}
