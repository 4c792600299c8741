package cn.braverex.ucmap.openGIS;

import java.util.ArrayDeque;

/** Text item: a label at x,y in buffer coordinates. Items come from the pool. */
class TextItem {
	static final Pool pool = new Pool();

	float x, y;
	String text;
	TextStyle style;

	void set(float x, float y, String text, TextStyle style) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.style = style;
	}

	/** pool of text items */
	static class Pool {
		private final ArrayDeque<TextItem> free = new ArrayDeque<TextItem>();

		synchronized Object get() {
			TextItem item = free.poll();
			return item != null ? item : new TextItem();
		}

		synchronized void release(TextItem item) {
			item.text = null;
			item.style = null;
			if (free.size() < 256)
				free.push(item);
		}
	}
}
