package cn.braverex.ucmap.openGIS;

/** Units of the scale bar. */
public enum ScaleUnit implements ValueSource {
	/** metres and kilometres */
	METRIC;

	private static final int[] VALUES = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000,
			20000, 50000, 100000, 200000, 500000, 1000000, 2000000, 5000000, 10000000 };

	/** the bar lengths to choose from, in units */
	public int[] indices() {
		return VALUES;
	}

	public String label(int v) {
		return v >= 1000 ? (v / 1000) + " km" : v + " m";
	}

	/** metres per unit */
	public double measure() {
		return 1;
	}
}
