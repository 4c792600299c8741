package cn.braverex.ucmap.openGIS;

import java.util.ArrayDeque;

/** Text item: a label at x,y in buffer coordinates. Items come from the pool 藞. */
class dc {
	static final a 藞 = new a();

	float x, y;
	String text;
	df style;

	void 驶(float x, float y, String text, df style) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.style = style;
	}

	/** pool of text items */
	static class a {
		private final ArrayDeque<dc> free = new ArrayDeque<dc>();

		synchronized Object 示() {
			dc item = free.poll();
			return item != null ? item : new dc();
		}

		synchronized void release(dc item) {
			item.text = null;
			item.style = null;
			if (free.size() < 256)
				free.push(item);
		}
	}
}
