/*
 * Static helpers build the engine's canvas, paint and bitmaps. loadBitmap turns a source name into
 * a stream, either from app assets through SourceFactory's context or from a file. It then decodes
 * a raster image or renders an SVG; both routes size the result through size(), and the stream is
 * closed in finally.
 */
package cn.braverex.ucmap.openGIS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Graphics factory of the engine: canvas, paint and bitmaps. */
class GraphicsFactory {
	static EngineCanvas createCanvas() {
		return new EngineCanvas();
	}

	static Paint createPaint() {
		return new Paint();
	}

	/** a new ARGB bitmap filled with color */
	static EngineBitmap createBitmap(int width, int height, int color) {
		// Bitmap.createBitmap rejects a zero or negative size, so each side is raised to at least
		// 1.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return new EngineBitmap(bmp);
	}

	/**
	 * Loads an image named 'file:path' (a relative path is taken under prefix) or
	 * 'assets:name'. PNG/JPEG and SVG. width/height 0 keep the image's own size (or follow
	 * the other side's ratio); percent scales the result.
	 */
	static EngineBitmap loadBitmap(String prefix, String src, int width, int height, int percent) throws IOException {
		InputStream in;
		// The 7-character "assets:" prefix is stripped; without a context the load fails with an
		// IOException.
		if (src.startsWith("assets:")) {
			Context ctx = SourceFactory.getContext();
			if (ctx == null)
				throw new IOException("no context for " + src);
			in = ctx.getAssets().open(src.substring(7));
		} else {
			// A 5-character "file:" prefix is removed if present; a relative path is joined under
			// a non-empty prefix, and an absolute one is used as it stands.
			String path = src.startsWith("file:") ? src.substring(5) : src;
			File f = new File(path);
			if (!f.isAbsolute() && prefix != null && prefix.length() > 0)
				f = new File(prefix, path);
			in = new FileInputStream(f);
		}
		try {
			// SVG is chosen by the name ending, compared case-insensitively, not by the stream
			// content.
			if (src.toLowerCase().endsWith(".svg"))
				return new EngineBitmap(svg(in, width, height, percent));
			// decodeStream returns null for data it cannot decode, which is turned into an
			// IOException.
			Bitmap bmp = BitmapFactory.decodeStream(in);
			if (bmp == null)
				throw new IOException("cannot decode " + src);
			int[] wh = size(bmp.getWidth(), bmp.getHeight(), width, height, percent);
			// The bitmap is rescaled, with filtering, only when the computed size differs from the
			// decoded one.
			if (wh[0] != bmp.getWidth() || wh[1] != bmp.getHeight())
				bmp = Bitmap.createScaledBitmap(bmp, wh[0], wh[1], true);
			return new EngineBitmap(bmp);
		} finally {
			// Runs on success and on every decode or render failure; a failed open throws earlier,
			// with no stream to close.
			in.close();
		}
	}

	private static Bitmap svg(InputStream in, int width, int height, int percent) throws IOException {
		try {
			SVG svg = SVG.getFromInputStream(in);
			float w = svg.getDocumentWidth(), h = svg.getDocumentHeight();
			// A document with no usable width or height falls back to 32 by 32 before sizing.
			if (w <= 0 || h <= 0) {
				w = h = 32;
			}
			int[] wh = size((int) Math.ceil(w), (int) Math.ceil(h), width, height, percent);
			Bitmap bmp = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888);
			// Setting the document size to the target makes the render scale to fill the bitmap.
			svg.setDocumentWidth(wh[0]);
			svg.setDocumentHeight(wh[1]);
			svg.renderToCanvas(new Canvas(bmp));
			return bmp;
		} catch (Exception e) {
			// Any parse or render failure is passed on as an IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Example: 200x100 with width 50 and height 0 gives h = round(100 * 50 / 200) = 25 and w = 50;
	 * percent 50 then gives 25x12 through integer division. Each side ends at least 1.
	 */
	private static int[] size(int w, int h, int width, int height, int percent) {
		if (width > 0 && height > 0) {
			w = width;
			h = height;
		} else if (width > 0) {
			h = Math.round(h * (float) width / w);
			w = width;
		} else if (height > 0) {
			w = Math.round(w * (float) height / h);
			h = height;
		}
		if (percent > 0 && percent != 100) {
			w = w * percent / 100;
			h = h * percent / 100;
		}
		return new int[] { Math.max(1, w), Math.max(1, h) };
	}
}
