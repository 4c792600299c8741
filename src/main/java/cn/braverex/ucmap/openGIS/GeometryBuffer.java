package cn.braverex.ucmap.openGIS;

/**
 * Geometry buffer: x,y pairs in coords and, in index, the number of floats of each part (ring or line),
 * ended by -1 when fewer parts than slots are used.
 */
class GeometryBuffer {
	static final int NONE = 0, POINT = 1, LINE = 2, POLY = 3;

	float[] coords;
	int[] index;
	int type;
	int pointPos;
	int indexPos;

	GeometryBuffer(int points, int indices) {
		coords = new float[Math.max(2, points * 2)];
		index = new int[Math.max(1, indices)];
		clear();
	}

	void clear() {
		pointPos = 0;
		indexPos = -1;
		type = NONE;
		java.util.Arrays.fill(index, -1);
		index[0] = 0;
	}

	/** starts a new part (line, ring or point group) of the given type */
	void startPart(int partType) {
		type = partType;
		indexPos++;
		if (indexPos + 1 >= index.length)
			index = java.util.Arrays.copyOf(index, index.length * 2);
		index[indexPos] = 0;
		index[indexPos + 1] = -1;
	}

	void addPoint(float x, float y) {
		if (pointPos + 2 > coords.length)
			coords = java.util.Arrays.copyOf(coords, coords.length * 2);
		coords[pointPos++] = x;
		coords[pointPos++] = y;
		index[indexPos] += 2;
	}

	/** number of parts written */
	int parts() {
		return indexPos + 1;
	}

	/** float offset of part i in coords */
	int offset(int part) {
		int off = 0;
		for (int i = 0; i < part; i++)
			off += index[i];
		return off;
	}

	/** copies part i as a new float array */
	float[] part(int i) {
		int off = offset(i);
		return java.util.Arrays.copyOfRange(coords, off, off + index[i]);
	}
}
