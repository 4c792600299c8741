package cn.braverex.ucmap.openGIS;

/** Area (polygon fill) style. */
class AreaStyle {
	final int color;

	AreaStyle(int color) {
		this.color = color;
	}
}
