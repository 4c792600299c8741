package cn.braverex.ucmap.openGIS;

import android.graphics.Typeface;

/**
 * Drawing paint of the engine: an android Paint (so Paint.Cap is Android's Cap) with the font
 * choices and a text outline that the marker text items use.
 */
class Paint extends android.graphics.Paint {
	enum FontFamily { DEFAULT, DEFAULT_BOLD, MONOSPACE, SANS_SERIF, SERIF }
	enum FontStyle { NORMAL, BOLD, ITALIC, BOLD_ITALIC }

	/** outline drawn around text by EngineCanvas, 0 = none */
	float outlineWidth;
	int outlineColor;

	Paint() {
		super(ANTI_ALIAS_FLAG);
	}

	void setFont(FontFamily family, FontStyle style) {
		Typeface base = family == FontFamily.MONOSPACE ? Typeface.MONOSPACE
				: family == FontFamily.SERIF ? Typeface.SERIF
				: family == FontFamily.SANS_SERIF ? Typeface.SANS_SERIF
				: family == FontFamily.DEFAULT_BOLD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
		setTypeface(Typeface.create(base, style.ordinal()));
	}

	/** text size in px */
	void setFontSize(float size) {
		setTextSize(size);
	}

	/** text outline: width, (unused) dx, dy and its colour */
	void setOutline(float width, float dx, float dy, int color) {
		outlineWidth = width;
		outlineColor = color;
	}

	void setPaintColor(int argb) {
		setColor(argb);
	}

	/** width of the text in px, outline included */
	float getTextWidth(String text) {
		return measureText(text) + outlineWidth;
	}

	/** height of a text line in px, outline included */
	float getTextHeight(String text) {
		FontMetrics fm = getFontMetrics();
		return fm.descent - fm.ascent + outlineWidth;
	}
}
