package cn.braverex.ucmap.openGIS;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Texture bucket: quads that each show a bitmap (part of a texture 式) at an anchor in buffer
 * coordinates, offset in pixels. Drawn by b.Job.render through 驶(int, int).
 */
class dh extends cv {
	/** the quad shader: uniform locations and useProgram */
	static final Shader 士 = new Shader();

	/** fixed: sizes scale with the map */
	boolean 示;
	/** textures, chained */
	di 式;
	final ArrayList<Quad> quads = new ArrayList<Quad>();

	static final class Quad {
		di texture;
		final Rect src;
		final float x, y, dx, dy;

		Quad(Rect src, float x, float y, float dx, float dy) {
			this.src = src;
			this.x = x;
			this.y = y;
			this.dx = dx;
			this.dy = dy;
		}
	}

	static final class Shader {
		final int 驶 = 0, 始 = 1, 式 = 2, 示 = 3, 士 = 4;

		void 驶() {
			ah.驶.program = this;
		}
	}

	/** adds a texture with its quads; the texture's index range follows the quads before it */
	void addTexture(di texture, java.util.List<Quad> items) {
		texture.士 = quads.size() * 6;
		texture.藛 = items.size() * 6;
		for (Quad q : items) {
			q.texture = texture;
			quads.add(q);
		}
		if (式 == null)
			式 = texture;
		else {
			di t = 式;
			while (t.藠 != null)
				t = t.藠;
			t.藠 = texture;
		}
	}

	/** draws the quads of the bound texture whose indices start at vertBase (8 per index step) */
	void 驶(int vertBase, int numIndices) {
		ah gl = ah.驶;
		Matrix mv = gl.matrices[士.驶];
		if (gl.canvas == null || mv == null || gl.bound == null)
			return;
		float s = gl.uniforms[士.式][0];
		int first = ((vertBase - 賭) >> 3) / 6;
		int last = Math.min(quads.size(), first + numIndices / 6);
		float[] pt = new float[2];
		android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
		for (int i = first; i < last; i++) {
			Quad q = quads.get(i);
			if (q.texture != gl.bound || q.texture.bitmap == null)
				continue;
			pt[0] = q.x;
			pt[1] = q.y;
			mv.mapPoints(pt);
			float l = pt[0] + q.dx * s, t = pt[1] + q.dy * s;
			gl.canvas.drawBitmap(q.texture.bitmap, q.src,
					new RectF(l, t, l + q.src.width() * s, t + q.src.height() * s), paint);
		}
	}

	@Override
	void clear() {
		for (di t = 式; t != null; t = t.藠)
			if (t.bitmap != null && ownsBitmaps())
				t.bitmap.recycle();
		式 = null;
		quads.clear();
	}

	/** true when the texture bitmaps were made by this bucket and may be recycled */
	boolean ownsBitmaps() {
		return false;
	}
}
