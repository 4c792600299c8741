package cn.braverex.ucmap.openGIS;

/** Where the scale bar box sits on the screen: an anchor and a margin offset in px. */
public class ScaleBarAnchor {
	RenderFrame.Anchor anchor = RenderFrame.Anchor.BOTTOM_LEFT;
	float offsetX, offsetY;
	private final MapEngine map;

	ScaleBarAnchor(MapEngine map) {
		this.map = map;
	}

	public void setAnchor(RenderFrame.Anchor anchor) {
		this.anchor = anchor;
		map.requestRedraw();
	}

	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
		map.requestRedraw();
	}
}
