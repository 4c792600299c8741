package cn.braverex.ucmap.openGIS;

import java.util.Comparator;
import java.util.List;

/**
 * Item layer: holds bO markers, draws each with its symbol (or the default one) at its screen
 * point, items lower on the screen over higher ones, and reports taps and long presses on an
 * item's image to its listener with the item's index in 式().
 */
class aJ extends MapLayer implements as {
	interface b {
		boolean onItemSingleTapUp(int index, Object item);

		boolean onItemLongPress(int index, Object item);
	}

	/** an item placed on the screen for one frame or one hit test */
	private static final class Placed {
		bO item;
		int index;
		float x, y;
	}

	private static final Comparator<Placed> LOWER_LATER = (p, q) -> Float.compare(p.y, q.y);

	private final List<bO> items;
	private final bT defaultSymbol;
	private final b listener;
	private final ObjectSorter sorter = new ObjectSorter();
	private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);

	aJ(MapEngine map, List items, bT defaultSymbol, b listener) {
		super(map);
		this.items = items;
		this.defaultSymbol = defaultSymbol;
		this.listener = listener;
	}

	aJ(MapEngine map, List items, bS factory, b listener) {
		this(map, items, factory == null ? null : factory.驶(), listener);
	}

	boolean 驶(bO item) {
		item.layer = this;
		items.add(item);
		士();
		return true;
	}

	bO 始(int index) {
		bO item = items.remove(index);
		item.layer = null;
		士();
		return item;
	}

	boolean 始(bO item) {
		boolean removed = items.remove(item);
		士();
		return removed;
	}

	List 式() {
		return items;
	}

	void 示() {
		items.clear();
		士();
	}

	/** items changed: draw again */
	void 士() {
		map.示();
	}

	private bT symbolOf(bO item) {
		bT s = item.symbol;
		return s == null || s.bitmap == null ? (defaultSymbol != null ? defaultSymbol : s) : s;
	}

	/** the items with their screen points, in drawing order (lower on the screen later) */
	private Placed[] place() {
		dV.Screen screen = new dV.Screen(map);
		Placed[] out = new Placed[items.size()];
		for (int i = 0; i < out.length; i++) {
			Placed p = new Placed();
			p.item = items.get(i);
			p.index = i;
			float[] xy = screen.at(p.item.式.getY(), p.item.式.getX());
			p.x = xy[0];
			p.y = xy[1];
			out[i] = p;
		}
		sorter.sort(out, LOWER_LATER, 0, out.length);
		return out;
	}

	@Override
	public void draw(am frame) {
		for (Placed p : place()) {
			bT s = symbolOf(p.item);
			if (s != null)
				s.draw(frame.canvas, p.x, p.y, p.item.angle, paint);
		}
	}

	@Override
	public boolean onGestureTap(aq gesture, ca event) {
		boolean tap = gesture instanceof EmptyAqA;
		if (!tap && !(gesture instanceof EmptyAqB) || listener == null)
			return false;
		Placed[] placed = place();
		// the item drawn last is on top and is asked first
		for (int i = placed.length - 1; i >= 0; i--) {
			Placed p = placed[i];
			bT s = symbolOf(p.item);
			if (s == null || !s.box(p.x, p.y).contains(event.始(), event.式()))
				continue;
			return tap ? listener.onItemSingleTapUp(p.index, p.item)
					: listener.onItemLongPress(p.index, p.item);
		}
		return false;
	}
}
