package cn.braverex.ucmap.openGIS;

/** Shows the user's location: the marker at a map position with its accuracy circle. */
public class LocationLayer extends MapLayer {
	/** the marker (its icon and colour) */
	public final LocationMarker marker = new LocationMarker();
	/** the same marker, as its renderer */
	public final Object locationMarker = marker;
	private double y, x, accuracy;
	private boolean placed;

	public LocationLayer(MapEngine map) {
		super(map);
	}

	/** map coordinates, y first; accuracy in metres */
	public void setPosition(double y, double x, double accuracy) {
		this.y = y;
		this.x = x;
		this.accuracy = accuracy;
		placed = true;
		map.requestRedraw();
	}

	@Override
	public void draw(RenderFrame frame) {
		if (!placed)
			return;
		float[] xy = new VectorShapeLayer.Screen(map).at(x, y);
		double mpp = ScaleBarLayer.metersPerPixel(map);
		float r = mpp > 0 && !Double.isInfinite(mpp) ? (float) (accuracy / mpp) : 0;
		marker.draw(frame.canvas, xy[0], xy[1], r);
	}
}
