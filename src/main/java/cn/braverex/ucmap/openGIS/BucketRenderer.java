package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;

/**
 * Bucket renderer: holds the buckets built at the position mapPosition and paints them onto a frame.
 * Buffer coordinates are (world - mapPosition) * mapPosition.zoom * tile size, so with mapPosition.zoom at a quarter of the
 * build scale one buffer unit is four screen pixels at that scale.
 */
abstract class BucketRenderer {
	public final MapState mapPosition = new MapState();
	/** wrap the position across the date line to the side nearest the frame */
	public boolean flipOnDateLine;
	public final RenderBuckets buckets = new RenderBuckets();

	/** update from the frame before render */
	public abstract void update(RenderFrame frame);

	/** compile: nothing to do, render paints the buckets as they stand */
	void compile() {
	}

	public void render(RenderFrame frame) {
		if (buckets.head == null || frame.canvas == null)
			return;
		Canvas canvas = frame.canvas;
		double size = TileKey.tileSize;
		double dx = mapPosition.x - frame.pos.x;
		if (flipOnDateLine) {
			while (dx > 0.5)
				dx -= 1;
			while (dx < -0.5)
				dx += 1;
		}
		float ratio = (float) (frame.pos.zoom / mapPosition.zoom);
		android.graphics.Matrix m = frame.mvp;
		m.reset();
		m.setScale(ratio, ratio);
		m.postTranslate((float) (dx * frame.pos.zoom * size + frame.width / 2.0),
				(float) ((mapPosition.y - frame.pos.y) * frame.pos.zoom * size + frame.height / 2.0));
		if (frame.pos.angle != 0)
			m.postRotate(frame.pos.angle, frame.width / 2f, frame.height / 2f);
		m.postConcat(frame.view.lean);
		frame.proj.reset();
		float scale = ratio / 4f;
		for (RenderBucket n = buckets.head; n != null; n = n.next)
			if (!(n instanceof TextureBucket))
				n.paint(canvas, m, scale);
		GLContext.gl.canvas = canvas;
		try {
			for (RenderBucket n = buckets.head; n != null; n = n.next)
				if (n instanceof TextureBucket)
					AbstractVectorLayer.Job.render(n, frame, scale);
		} finally {
			GLContext.gl.canvas = null;
		}
	}
}
