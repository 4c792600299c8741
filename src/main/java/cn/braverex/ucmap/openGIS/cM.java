package cn.braverex.ucmap.openGIS;

/** Style of a vector drawable; immutable, built with cM.驶()...驶(). */
class cM {
	final double radius;
	final float strokeWidth;
	final int strokeColor;
	final int fillColor;
	final float outline;
	final android.graphics.Paint.Cap cap;

	private cM(a b) {
		radius = b.radius;
		strokeWidth = b.strokeWidth;
		strokeColor = b.strokeColor;
		fillColor = b.fillColor;
		outline = b.outline;
		cap = b.cap;
	}

	static a 驶() {
		return new a();
	}

	/** builder; each overload sets its own property */
	static final class a {
		private double radius = 5;
		private float strokeWidth = 1;
		private int strokeColor = 0xFF000000;
		private int fillColor = 0xFF808080;
		private float outline = 0;
		private android.graphics.Paint.Cap cap = android.graphics.Paint.Cap.ROUND;

		/** point radius in px */
		a 驶(double radius) {
			this.radius = radius;
			return this;
		}

		/** line / polygon edge width in px */
		a 驶(float strokeWidth) {
			this.strokeWidth = strokeWidth;
			return this;
		}

		/** line / edge / point outline colour */
		a 驶(int strokeColor) {
			this.strokeColor = strokeColor;
			return this;
		}

		a 驶(android.graphics.Paint.Cap cap) {
			this.cap = cap;
			return this;
		}

		/** fill colour (the point's colour, the polygon's fill) */
		a 始(int fillColor) {
			this.fillColor = fillColor;
			return this;
		}

		/** outline thickness in px: the ring around a point, the polygon edge when no edge width is set */
		a 始(float outline) {
			this.outline = outline;
			return this;
		}

		cM 驶() {
			return new cM(this);
		}
	}
}
