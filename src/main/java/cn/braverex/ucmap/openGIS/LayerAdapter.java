package cn.braverex.ucmap.openGIS;

/**
 * This wraps bc and exposes it through UCLayer. Visibility and scale calls pass straight through
 * to the wrapped layer.
 */
final class LayerAdapter implements UCLayer{
	private bc layer;
	private String name;
	public LayerAdapter(bc layer){
		this.layer=layer;
		// The wrapped layer keeps a reference back to this adapter.
		layer.藨=this;
	}
	
	@Override
	public Object get() {
		return layer;
	}

	@Override
	public void setVisible(boolean visible) {
		layer.示(visible);
	}

	@Override
	public boolean getVisible() {
		return layer.藡();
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
		return layer.藟();
	}

	@Override
	public void setMinScale(double minScale) {
		layer.始(minScale);
	}

	@Override
	public double getMaxScale() {
		return layer.藠();
	}

	@Override
	public void setMaxScale(double maxScale) {
		layer.式(maxScale);
	}
}
