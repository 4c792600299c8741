package cn.braverex.ucmap.openGIS;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Shader;

/** Line bucket with a stipple (dashes over a base line) or a texture. */
class bk extends bg {
	/** pattern scale */
	float 式 = 1.0f;

	@Override
	void paint(Canvas canvas, Matrix m, float scale) {
		if (始 == null || lines.isEmpty())
			return;
		Path path = path(lines, closedFlags(), m);
		float w = width(scale);
		if (始.texture != null && 始.texture.bitmap != null) {
			android.graphics.Paint p = stroke(0xFF000000, w);
			p.setShader(new BitmapShader(始.texture.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawPath(path, p);
			return;
		}
		canvas.drawPath(path, stroke(始.color, w));
		if (始.stipple > 0) {
			float dash = 始.stipple * 式;
			android.graphics.Paint p = stroke(始.stippleColor, w * Math.min(1f, 始.stippleWidth));
			p.setStrokeCap(android.graphics.Paint.Cap.BUTT);
			p.setPathEffect(new DashPathEffect(new float[] { dash, dash }, 0));
			canvas.drawPath(path, p);
		}
	}
}
