/*
 * Builds a fill paint from the builder values, and a separate outline paint only when a positive
 * stroke width is given. Both paints share the builder's font size.
 */
package cn.braverex.ucmap.openGIS;

/** Text style: paint is the fill paint (measures text), stroke the outline paint. */
class TextStyle {
	final boolean caption;
	final Paint paint;
	final Paint stroke;

	private TextStyle(Builder b) {
		caption = b.caption;
		paint = new Paint();
		paint.setFontSize(b.fontSize);
		paint.setPaintColor(b.color);
		paint.setOutline(b.strokeWidth, 0, 0, b.strokeColor);
		paint.setTextAlign(android.graphics.Paint.Align.LEFT);
		// The stroke paint is null when strokeWidth is 0 or negative, and 0 is the builder
		// default.
		stroke = b.strokeWidth > 0 ? new Paint() : null;
		if (stroke != null) {
			stroke.setFontSize(b.fontSize);
			stroke.setPaintColor(b.strokeColor);
			stroke.setStyle(android.graphics.Paint.Style.STROKE);
			stroke.setStrokeWidth(b.strokeWidth);
			stroke.setStrokeJoin(android.graphics.Paint.Join.ROUND);
		}
	}

	/** builder */
	static class Builder {
		boolean caption;
		float fontSize = 12;
		int color = 0xFF000000;
		float strokeWidth;
		int strokeColor = 0xFFFFFFFF;

		Builder isCaption(boolean isCaption) {
			caption = isCaption;
			return this;
		}

		Builder fontSize(float size) {
			fontSize = size;
			return this;
		}

		Builder color(int argb) {
			color = argb;
			return this;
		}

		Builder strokeWidth(float width) {
			strokeWidth = width;
			return this;
		}

		Builder strokeColor(int argb) {
			strokeColor = argb;
			return this;
		}

		/**
		 * Each build makes new paints from the builder's current values, so later setter calls
		 * leave styles already built unchanged.
		 */
		TextStyle build() {
			return new TextStyle(this);
		}
	}
}
