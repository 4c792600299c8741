package cn.braverex.ucmap.openGIS;

/**
 * This wraps MapLayer and exposes it through UCLayer. Visibility and scale calls pass straight through
 * to the wrapped layer.
 */
final class LayerAdapter implements UCLayer{
	private MapLayer layer;
	private String name;
	public LayerAdapter(MapLayer layer){
		this.layer=layer;
		// The wrapped layer keeps a reference back to this adapter.
		layer.owner=this;
	}
	
	@Override
	public Object get() {
		return layer;
	}

	@Override
	public void setVisible(boolean visible) {
		layer.setVisible(visible);
	}

	@Override
	public boolean getVisible() {
		return layer.isVisible();
	}

	@Override
	public String getName() {
		// This is null until setName is called.
		return name;
	}

	@Override
	public void setName(String name) {
		this.name=name;
	}

	@Override
	public double getMinScale() {
		return layer.getMinScale();
	}

	@Override
	public void setMinScale(double minScale) {
		layer.setMinScale(minScale);
	}

	@Override
	public double getMaxScale() {
		return layer.getMaxScale();
	}

	@Override
	public void setMaxScale(double maxScale) {
		layer.setMaxScale(maxScale);
	}
}
