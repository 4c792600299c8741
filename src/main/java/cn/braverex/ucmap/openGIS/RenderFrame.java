package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;

/**
 * One frame: the canvas to paint on, the position it shows and its size in pixels.
 */
class RenderFrame {
	/** Screen positions. */
	enum Anchor {
		TOP_LEFT, TOP_CENTER, TOP_RIGHT,
		CENTER_LEFT, CENTER, CENTER_RIGHT,
		BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
	}

	public final Canvas canvas;
	public final MapState pos;
	public final int width;
	public final int height;
	/** projection and model-view-projection matrices (GL shape; mvp maps buffer units to pixels) */
	public final GLContext.Mat proj = new GLContext.Mat(), mvp = new GLContext.Mat();
	/** the viewport this frame shows: its box and its lean */
	public final Viewport view = new Viewport();

	RenderFrame(Canvas canvas, MapState pos, int width, int height) {
		this.canvas = canvas;
		this.pos = pos;
		this.width = width;
		this.height = height;
		view.set(pos, width, height);
	}
}
