package cn.braverex.ucmap.openGIS;

/** Area (polygon fill) style. */
class j {
	final int color;

	j(int color) {
		this.color = color;
	}
}
