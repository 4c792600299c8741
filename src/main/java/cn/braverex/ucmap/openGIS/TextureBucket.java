package cn.braverex.ucmap.openGIS;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Texture bucket: quads that each show a bitmap (part of a texture in textures) at an anchor in buffer
 * coordinates, offset in pixels. Drawn by AbstractVectorLayer.Job.render through drawQuads(int, int).
 */
class TextureBucket extends RenderBucket {
	/** the quad shader: uniform locations and useProgram */
	static final Shader shader = new Shader();

	/** fixed: sizes scale with the map */
	boolean fixed;
	/** textures, chained */
	TextureItem textures;
	final ArrayList<Quad> quads = new ArrayList<Quad>();

	static final class Quad {
		TextureItem texture;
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
		final int uMvp = 0, uProjection = 1, uScale = 2, uCoordScale = 3, uTexSize = 4;

		void useProgram() {
			GLContext.gl.program = this;
		}
	}

	/** adds a texture with its quads; the texture's index range follows the quads before it */
	void addTexture(TextureItem texture, java.util.List<Quad> items) {
		texture.offset = quads.size() * 6;
		texture.indices = items.size() * 6;
		for (Quad q : items) {
			q.texture = texture;
			quads.add(q);
		}
		if (textures == null)
			textures = texture;
		else {
			TextureItem t = textures;
			while (t.next != null)
				t = t.next;
			t.next = texture;
		}
	}

	/** draws the quads of the bound texture whose indices start at vertBase (8 per index step) */
	void drawQuads(int vertBase, int numIndices) {
		GLContext gl = GLContext.gl;
		Matrix mv = gl.matrices[shader.uMvp];
		if (gl.canvas == null || mv == null || gl.bound == null)
			return;
		float s = gl.uniforms[shader.uScale][0];
		int first = ((vertBase - vertexOffset) >> 3) / 6;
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
		for (TextureItem t = textures; t != null; t = t.next)
			if (t.bitmap != null && ownsBitmaps())
				t.bitmap.recycle();
		textures = null;
		quads.clear();
	}

	/** true when the texture bitmaps were made by this bucket and may be recycled */
	boolean ownsBitmaps() {
		return false;
	}
}
