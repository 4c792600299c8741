package cn.braverex.ucmap.openGIS;

/**
 * Geometry buffer: x,y pairs in 藦 and, in 藨, the number of floats of each part (ring or line),
 * ended by -1 when fewer parts than slots are used.
 */
class ap {
	static final int NONE = 0, POINT = 1, LINE = 2, POLY = 3;

	float[] 藦;
	int[] 藨;
	int type;
	int pointPos;
	int indexPos;

	ap(int points, int indices) {
		藦 = new float[Math.max(2, points * 2)];
		藨 = new int[Math.max(1, indices)];
		clear();
	}

	void clear() {
		pointPos = 0;
		indexPos = -1;
		type = NONE;
		java.util.Arrays.fill(藨, -1);
		藨[0] = 0;
	}

	/** starts a new part (line, ring or point group) of the given type */
	void startPart(int partType) {
		type = partType;
		indexPos++;
		if (indexPos + 1 >= 藨.length)
			藨 = java.util.Arrays.copyOf(藨, 藨.length * 2);
		藨[indexPos] = 0;
		藨[indexPos + 1] = -1;
	}

	void addPoint(float x, float y) {
		if (pointPos + 2 > 藦.length)
			藦 = java.util.Arrays.copyOf(藦, 藦.length * 2);
		藦[pointPos++] = x;
		藦[pointPos++] = y;
		藨[indexPos] += 2;
	}

	/** number of parts written */
	int parts() {
		return indexPos + 1;
	}

	/** float offset of part i in 藦 */
	int offset(int part) {
		int off = 0;
		for (int i = 0; i < part; i++)
			off += 藨[i];
		return off;
	}

	/** copies part i as a new float array */
	float[] part(int i) {
		int off = offset(i);
		return java.util.Arrays.copyOfRange(藦, off, off + 藨[i]);
	}
}
