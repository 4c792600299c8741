package cn.braverex.ucmap.openGIS;

/** Text style: 驶 is the fill paint (measures text), stroke the outline paint. */
class df {
	final boolean caption;
	final Paint 驶;
	final Paint stroke;

	private df(a b) {
		caption = b.caption;
		驶 = new Paint();
		驶.始(b.fontSize);
		驶.驶(b.color);
		驶.驶(b.strokeWidth, 0, 0, b.strokeColor);
		驶.setTextAlign(android.graphics.Paint.Align.LEFT);
		stroke = b.strokeWidth > 0 ? new Paint() : null;
		if (stroke != null) {
			stroke.始(b.fontSize);
			stroke.驶(b.strokeColor);
			stroke.setStyle(android.graphics.Paint.Style.STROKE);
			stroke.setStrokeWidth(b.strokeWidth);
			stroke.setStrokeJoin(android.graphics.Paint.Join.ROUND);
		}
	}

	/** builder */
	static class a {
		boolean caption;
		float fontSize = 12;
		int color = 0xFF000000;
		float strokeWidth;
		int strokeColor = 0xFFFFFFFF;

		a 驶(boolean isCaption) {
			caption = isCaption;
			return this;
		}

		a 驶(float size) {
			fontSize = size;
			return this;
		}

		a 藞(int argb) {
			color = argb;
			return this;
		}

		a 式(float width) {
			strokeWidth = width;
			return this;
		}

		a 藛(int argb) {
			strokeColor = argb;
			return this;
		}

		df 式() {
			return new df(this);
		}
	}
}
