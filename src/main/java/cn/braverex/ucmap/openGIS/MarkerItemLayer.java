package cn.braverex.ucmap.openGIS;

import java.util.Comparator;
import java.util.List;

/**
 * Item layer: holds MarkerItem markers, draws each with its symbol (or the default one) at its screen
 * point, items lower on the screen over higher ones, and reports taps and long presses on an
 * item's image to its listener with the item's index in getItems().
 */
class MarkerItemLayer extends MapLayer implements GestureListener {
	interface ItemGestureListener {
		boolean onItemSingleTapUp(int index, Object item);

		boolean onItemLongPress(int index, Object item);
	}

	/** an item placed on the screen for one frame or one hit test */
	private static final class Placed {
		MarkerItem item;
		int index;
		float x, y;
	}

	private static final Comparator<Placed> LOWER_LATER = (p, q) -> Float.compare(p.y, q.y);

	private final List<MarkerItem> items;
	private final MarkerSymbol defaultSymbol;
	private final ItemGestureListener listener;
	private final ObjectSorter sorter = new ObjectSorter();
	private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);

	MarkerItemLayer(MapEngine map, List items, MarkerSymbol defaultSymbol, ItemGestureListener listener) {
		super(map);
		this.items = items;
		this.defaultSymbol = defaultSymbol;
		this.listener = listener;
	}

	MarkerItemLayer(MapEngine map, List items, CircleSymbolFactory factory, ItemGestureListener listener) {
		this(map, items, factory == null ? null : factory.createSymbol(), listener);
	}

	boolean addItem(MarkerItem item) {
		item.layer = this;
		items.add(item);
		itemsChanged();
		return true;
	}

	MarkerItem removeItemAt(int index) {
		MarkerItem item = items.remove(index);
		item.layer = null;
		itemsChanged();
		return item;
	}

	boolean removeItem(MarkerItem item) {
		boolean removed = items.remove(item);
		itemsChanged();
		return removed;
	}

	List getItems() {
		return items;
	}

	void removeAllItems() {
		items.clear();
		itemsChanged();
	}

	/** items changed: draw again */
	void itemsChanged() {
		map.requestRedraw();
	}

	private MarkerSymbol symbolOf(MarkerItem item) {
		MarkerSymbol s = item.symbol;
		return s == null || s.bitmap == null ? (defaultSymbol != null ? defaultSymbol : s) : s;
	}

	/** the items with their screen points, in drawing order (lower on the screen later) */
	private Placed[] place() {
		VectorShapeLayer.Screen screen = new VectorShapeLayer.Screen(map);
		Placed[] out = new Placed[items.size()];
		for (int i = 0; i < out.length; i++) {
			Placed p = new Placed();
			p.item = items.get(i);
			p.index = i;
			float[] xy = screen.at(p.item.position.getY(), p.item.position.getX());
			p.x = xy[0];
			p.y = xy[1];
			out[i] = p;
		}
		sorter.sort(out, LOWER_LATER, 0, out.length);
		return out;
	}

	@Override
	public void draw(RenderFrame frame) {
		for (Placed p : place()) {
			MarkerSymbol s = symbolOf(p.item);
			if (s != null)
				s.draw(frame.canvas, p.x, p.y, p.item.angle, paint);
		}
	}

	@Override
	public boolean onGestureTap(GestureType gesture, GestureEvent event) {
		boolean tap = gesture instanceof TapGesture;
		if (!tap && !(gesture instanceof LongPressGesture) || listener == null)
			return false;
		Placed[] placed = place();
		// the item drawn last is on top and is asked first
		for (int i = placed.length - 1; i >= 0; i--) {
			Placed p = placed[i];
			MarkerSymbol s = symbolOf(p.item);
			if (s == null || !s.box(p.x, p.y).contains(event.getX(), event.getY()))
				continue;
			return tap ? listener.onItemSingleTapUp(p.index, p.item)
					: listener.onItemLongPress(p.index, p.item);
		}
		return false;
	}
}
