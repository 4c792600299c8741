package cn.braverex.ucmap.openGIS;

/**
 * Tells which charset, UTF-8 or GBK, a run of dbf text bytes is written in.
 */
final class EncodingDetect {

	private EncodingDetect() {
	}

	/**
	 * "UTF-8" when the bytes from start (length of them, NUL padding allowed) are well-formed
	 * UTF-8, ASCII included; otherwise "GBK". A sequence cut off by the end of the field still
	 * counts as UTF-8, since a fixed-width dbf field may split the last character.
	 */
	static String getJavaEncode(byte[] data, int start, int length) {
		int end = Math.min(data.length, start + length);
		for (int i = Math.max(0, start); i < end; ) {
			int b = data[i] & 0xff;
			int n = b < 0x80 ? 0 : b >= 0xc2 && b <= 0xdf ? 1 : b >= 0xe0 && b <= 0xef ? 2 : b >= 0xf0 && b <= 0xf4 ? 3 : -1;
			if (n < 0)
				return "GBK";
			for (int k = 1; k <= n; k++) {
				if (i + k >= end)
					return "UTF-8";
				if ((data[i + k] & 0xc0) != 0x80)
					return "GBK";
			}
			i += n + 1;
		}
		return "UTF-8";
	}
}
