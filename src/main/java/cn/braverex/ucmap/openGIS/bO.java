package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;

/** Marker item: title, snippet, position (map coordinates, y first) and symbol. */
class bO implements UCMarker {
	String 驶;
	String 始;
	MapPixel 式;
	bT symbol;
	float angle;
	/** the layer holding it, to redraw after a change */
	aJ layer;

	bO(String title, String snippet, MapPixel point) {
		驶 = title;
		始 = snippet;
		式 = point;
	}

	/** the key of its texture: the title */
	Object 式() {
		return 驶;
	}

	void 驶(bT symbol) {
		this.symbol = symbol;
		changed();
	}

	/** vertical pixel offset of its symbol */
	void 驶(float yOffset) {
		if (symbol != null)
			symbol.始(yOffset);
		changed();
	}

	private void changed() {
		if (layer != null)
			layer.士();
	}

	public double getX() {
		return 式.getY();
	}

	public double getY() {
		return 式.getX();
	}

	public void setXY(double x, double y) {
		式 = new MapPixel(y, x);
		changed();
	}

	public void setBitmap(Bitmap bitmap) {
		bT old = symbol;
		bT ms = new bT(new o(bitmap), old == null ? bT.a.CENTER : old.hotspot);
		if (old != null) {
			ms.驶(old.dx);
			ms.始(old.dy);
		}
		驶(ms);
	}

	public void setAngle(float angle) {
		this.angle = angle;
		changed();
	}

	public float getAngle() {
		return angle;
	}
}
