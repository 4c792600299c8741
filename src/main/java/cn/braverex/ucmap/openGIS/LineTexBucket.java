/*
 * Strokes the bucket's lines either with a repeating bitmap texture or as a solid base line with a
 * dashed stipple drawn over it, using LineBucket's path and stroke helpers.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Shader;

/** Line bucket with a stipple (dashes over a base line) or a texture. */
class LineTexBucket extends LineBucket {
	/** pattern scale */
	float patternScale = 1.0f;

	@Override
	void paint(Canvas canvas, Matrix m, float scale) {
		if (lineStyle == null || lines.isEmpty())
			return;
		Path path = path(lines, closedFlags(), m);
		float w = width(scale);
		// A texture with a bitmap wins: the base colour and stipple are then not drawn.
		if (lineStyle.texture != null && lineStyle.texture.bitmap != null) {
			android.graphics.Paint p = stroke(0xFF000000, w);
			p.setShader(new BitmapShader(lineStyle.texture.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawPath(path, p);
			return;
		}
		canvas.drawPath(path, stroke(lineStyle.color, w));
		if (lineStyle.stipple > 0) {
			float dash = lineStyle.stipple * patternScale;
			// The stipple stroke is a fraction of the line width capped at 1, so a stippleWidth of
			// 0.5 on a 4 px line gives 2 px dashes.
			android.graphics.Paint p = stroke(lineStyle.stippleColor, w * Math.min(1f, lineStyle.stippleWidth));
			p.setStrokeCap(android.graphics.Paint.Cap.BUTT);
			// Equal on and off lengths: stipple 4 with patternScale 1.5 gives 6 on, 6 off.
			p.setPathEffect(new DashPathEffect(new float[] { dash, dash }, 0));
			canvas.drawPath(path, p);
		}
	}
}
