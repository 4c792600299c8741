package cn.braverex.ucmap.openGIS;

/** Which end of its box the scale bar starts from (text follows the same side). */
public enum ScaleAlign {
	BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT, TOP_LEFT, TOP_CENTER, TOP_RIGHT
}
