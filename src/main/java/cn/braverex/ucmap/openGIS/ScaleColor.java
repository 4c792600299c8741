package cn.braverex.ucmap.openGIS;

/** Colour scheme of the scale bar: bar and text colour, and the halo around them. */
public enum ScaleColor {
	DEFAULT(0xFF000000, 0xFFFFFFFF), LIGHT(0xFFFFFFFF, 0xFF000000);

	final int color, halo;

	ScaleColor(int color, int halo) {
		this.color = color;
		this.halo = halo;
	}
}
