package cn.braverex.ucmap.openGIS;

/** Where the scale bar box sits on the screen: an anchor and a margin offset in px. */
public class ScaleBarAnchor {
	am.a anchor = am.a.BOTTOM_LEFT;
	float offsetX, offsetY;
	private final MapEngine map;

	ScaleBarAnchor(MapEngine map) {
		this.map = map;
	}

	public void setAnchor(am.a anchor) {
		this.anchor = anchor;
		map.示();
	}

	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
		map.示();
	}
}
