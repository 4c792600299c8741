package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;

/** Text bucket: labels rendered to bitmaps when prepared, centred on their anchors. */
class db extends TextureBucket {
	final ArrayList<TextItem> items = new ArrayList<TextItem>();

	/** add text */
	void addText(TextItem item) {
		items.add(item);
	}

	@Override
	void prepare() {
		for (TextItem item : items) {
			if (item.text == null || item.style == null)
				continue;
			Paint fill = item.style.paint;
			android.graphics.Paint stroke = item.style.stroke;
			float pad = stroke != null ? stroke.getStrokeWidth() : 0;
			String text = item.text;
			String visible = text.replaceAll("^ +", "");
			float lead = fill.measureText(text.substring(0, text.length() - visible.length()));
			float tw = fill.measureText(visible);
			android.graphics.Paint.FontMetrics fm = fill.getFontMetrics();
			int w = (int) Math.ceil(lead + tw + 2 * pad) + 2;
			int h = (int) Math.ceil(fm.descent - fm.ascent + 2 * pad) + 2;
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			float baseline = pad + 1 - fm.ascent;
			if (stroke != null)
				c.drawText(text, pad + 1, baseline, stroke);
			c.drawText(text, pad + 1, baseline, fill);
			// as the label's conflict box: the visible text starts tw / 2 left of the anchor plus
			// the leading spaces (which keep point labels clear of their symbol)
			Quad q = new Quad(new Rect(0, 0, w, h), item.x, item.y, -(pad + 1) - tw / 2, -h / 2f);
			addTexture(new TextureItem(bmp), Collections.singletonList(q));
		}
	}

	@Override
	boolean ownsBitmaps() {
		return true;
	}

	@Override
	void clear() {
		super.clear();
		for (TextItem item : items)
			TextItem.pool.release(item);
		items.clear();
	}
}
