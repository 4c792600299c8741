package cn.braverex.ucmap.openGIS;

/** Small integer maths for texture sizes. */
class TextureMath {
	/** smallest power of two >= v (1 for v <= 1) */
	static int nextPowerOfTwo(int v) {
		int p = 1;
		while (p < v && p < (1 << 30))
			p <<= 1;
		return p;
	}
}
