package cn.braverex.ucmap.openGIS;

/** Line style: colour and width in pixels, with optional stipple (dashes) or texture. */
class LineStyle {
	final int level;
	final String style;
	final int color;
	final float width;
	final android.graphics.Paint.Cap cap;
	/** width stays in pixels whatever the scale */
	final boolean fixed;
	/** dash length in pixels, 0 = solid */
	final int stipple;
	final int stippleColor;
	/** dash width as a share of the line width (clamped to 1) */
	final float stippleWidth;
	final int fadeScale;
	final float blur;
	final boolean outline;
	final TextureItem texture;
	final boolean randomOffset;
	final float[] dashArray;
	final float repeatStart;
	final float repeatGap;

	LineStyle(int level, int color, float width) {
		this(level, "", color, width, android.graphics.Paint.Cap.BUTT, true, 0, 0, 0, -1, 0, false, null, true, null, 0, 0);
	}

	LineStyle(int level, String style, int color, float width, android.graphics.Paint.Cap cap, boolean fixed,
			int stipple, int stippleColor, float stippleWidth, int fadeScale, float blur,
			boolean isOutline, TextureItem texture, boolean randomOffset, float[] dashArray,
			float repeatStart, float repeatGap) {
		this.level = level;
		this.style = style;
		this.color = color;
		this.width = width;
		this.cap = cap;
		this.fixed = fixed;
		this.stipple = stipple;
		this.stippleColor = stippleColor;
		this.stippleWidth = stippleWidth;
		this.fadeScale = fadeScale;
		this.blur = blur;
		this.outline = isOutline;
		this.texture = texture;
		this.randomOffset = randomOffset;
		this.dashArray = dashArray;
		this.repeatStart = repeatStart;
		this.repeatGap = repeatGap;
	}
}
