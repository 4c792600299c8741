package cn.braverex.ucmap.openGIS;

/**
 * Literal helper. The literals passed here stay as they are written: there is no decoder, so
 * 驶 hands its argument back unchanged.
 */
final class ba {
	private ba() {}

	static String 驶(String s) {
		return s;
	}
}
