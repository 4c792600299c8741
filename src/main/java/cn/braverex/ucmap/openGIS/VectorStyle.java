package cn.braverex.ucmap.openGIS;

/** Style of a vector drawable; immutable, built with VectorStyle.builder()...build(). */
class VectorStyle {
	final double radius;
	final float strokeWidth;
	final int strokeColor;
	final int fillColor;
	final float outline;
	final android.graphics.Paint.Cap cap;

	private VectorStyle(Builder b) {
		radius = b.radius;
		strokeWidth = b.strokeWidth;
		strokeColor = b.strokeColor;
		fillColor = b.fillColor;
		outline = b.outline;
		cap = b.cap;
	}

	static Builder builder() {
		return new Builder();
	}

	/** builder; each overload sets its own property */
	static final class Builder {
		private double radius = 5;
		private float strokeWidth = 1;
		private int strokeColor = 0xFF000000;
		private int fillColor = 0xFF808080;
		private float outline = 0;
		private android.graphics.Paint.Cap cap = android.graphics.Paint.Cap.ROUND;

		/** point radius in px */
		Builder radius(double radius) {
			this.radius = radius;
			return this;
		}

		/** line / polygon edge width in px */
		Builder strokeWidth(float strokeWidth) {
			this.strokeWidth = strokeWidth;
			return this;
		}

		/** line / edge / point outline colour */
		Builder strokeColor(int strokeColor) {
			this.strokeColor = strokeColor;
			return this;
		}

		Builder cap(android.graphics.Paint.Cap cap) {
			this.cap = cap;
			return this;
		}

		/** fill colour (the point's colour, the polygon's fill) */
		Builder fillColor(int fillColor) {
			this.fillColor = fillColor;
			return this;
		}

		/** outline thickness in px: the ring around a point, the polygon edge when no edge width is set */
		Builder outline(float outline) {
			this.outline = outline;
			return this;
		}

		VectorStyle build() {
			return new VectorStyle(this);
		}
	}
}
