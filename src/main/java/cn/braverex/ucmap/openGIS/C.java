package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;

/**
 * Bucket renderer: holds the buckets (式) built at the position 驶 and paints them onto a frame.
 * Buffer coordinates are (world - 驶) * 驶.zoom * tile size, so with 驶.zoom at a quarter of the
 * build scale one buffer unit is four screen pixels at that scale.
 */
abstract class C {
	public final MapState 驶 = new MapState();
	/** wrap the position across the date line to the side nearest the frame */
	public boolean 始;
	public final cw 式 = new cw();

	/** update from the frame before render */
	public abstract void 驶(am frame);

	/** compile: nothing to do, render paints the buckets as they stand */
	void 始() {
	}

	public void render(am frame) {
		if (式.head == null || frame.canvas == null)
			return;
		Canvas canvas = frame.canvas;
		double size = do_.藥;
		double dx = 驶.x - frame.pos.x;
		if (始) {
			while (dx > 0.5)
				dx -= 1;
			while (dx < -0.5)
				dx += 1;
		}
		float ratio = (float) (frame.pos.zoom / 驶.zoom);
		android.graphics.Matrix m = frame.士;
		m.reset();
		m.setScale(ratio, ratio);
		m.postTranslate((float) (dx * frame.pos.zoom * size + frame.width / 2.0),
				(float) ((驶.y - frame.pos.y) * frame.pos.zoom * size + frame.height / 2.0));
		if (frame.pos.angle != 0)
			m.postRotate(frame.pos.angle, frame.width / 2f, frame.height / 2f);
		m.postConcat(frame.view.lean);
		frame.始.reset();
		float scale = ratio / 4f;
		for (cv n = 式.head; n != null; n = n.藠)
			if (!(n instanceof dh))
				n.paint(canvas, m, scale);
		ah.驶.canvas = canvas;
		try {
			for (cv n = 式.head; n != null; n = n.藠)
				if (n instanceof dh)
					b.Job.render(n, frame, scale);
		} finally {
			ah.驶.canvas = null;
		}
	}
}
