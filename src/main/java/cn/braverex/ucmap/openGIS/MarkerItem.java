package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;

/** Marker item: title, snippet, position (map coordinates, y first) and symbol. */
class MarkerItem implements UCMarker {
	String itemTitle;
	String itemSnippet;
	MapPixel position;
	MarkerSymbol symbol;
	float angle;
	/** the layer holding it, to redraw after a change */
	MarkerItemLayer layer;

	MarkerItem(String title, String snippet, MapPixel point) {
		itemTitle = title;
		itemSnippet = snippet;
		position = point;
	}

	/** the key of its texture: the title */
	Object textureKey() {
		return itemTitle;
	}

	void setSymbol(MarkerSymbol symbol) {
		this.symbol = symbol;
		changed();
	}

	/** vertical pixel offset of its symbol */
	void setSymbolOffsetY(float yOffset) {
		if (symbol != null)
			symbol.setOffsetY(yOffset);
		changed();
	}

	private void changed() {
		if (layer != null)
			layer.itemsChanged();
	}

	public double getX() {
		return position.getY();
	}

	public double getY() {
		return position.getX();
	}

	public void setXY(double x, double y) {
		position = new MapPixel(y, x);
		changed();
	}

	public void setBitmap(Bitmap bitmap) {
		MarkerSymbol old = symbol;
		MarkerSymbol ms = new MarkerSymbol(new EngineBitmap(bitmap), old == null ? MarkerSymbol.Hotspot.CENTER : old.hotspot);
		if (old != null) {
			ms.setOffsetX(old.dx);
			ms.setOffsetY(old.dy);
		}
		setSymbol(ms);
	}

	public void setAngle(float angle) {
		this.angle = angle;
		changed();
	}

	public float getAngle() {
		return angle;
	}
}
