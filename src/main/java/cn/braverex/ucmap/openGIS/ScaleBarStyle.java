package cn.braverex.ucmap.openGIS;

/** How the scale bar looks: mode, unit, colours, alignment and size. */
public class ScaleBarStyle {
	public enum Mode {
		/** one bar in one unit */
		SINGLE
	}

	final MapEngine map;
	Mode mode = Mode.SINGLE;
	ValueSource unit = ScaleUnit.METRIC;
	ScaleColor color = ScaleColor.DEFAULT;
	ScaleAlign align = ScaleAlign.BOTTOM_LEFT;
	/** box size in px: the bar is at most width - 2 * margin long */
	int width = 200, height = 40;

	public ScaleBarStyle(MapEngine map) {
		this.map = map;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setUnit(ValueSource unit) {
		this.unit = unit;
	}

	public void setColor(ScaleColor color) {
		this.color = color;
	}

	public void setAlign(ScaleAlign align) {
		this.align = align;
	}
}
