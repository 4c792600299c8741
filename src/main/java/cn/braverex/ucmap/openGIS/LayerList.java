package cn.braverex.ucmap.openGIS;

import java.util.ArrayList;

/**
 * The engine's layers in drawing order. Index 0 holds the engine's own layer; public index i is
 * index i + 1 here. Every change asks for a redraw; removed layers get their detach hook.
 */
final class LayerList extends ArrayList<MapLayer> {
	private final MapEngine map;

	LayerList(MapEngine map) {
		this.map = map;
	}

	void addLayer(MapLayer layer) {
		add(layer);
		map.attached(layer);
		map.requestRedraw();
	}

	void removeLayer(int index) {
		remove(index);
	}

	@Override
	public MapLayer remove(int index) {
		MapLayer l = super.remove(index);
		l.onDetach();
		map.requestRedraw();
		return l;
	}

	@Override
	public boolean remove(Object o) {
		int i = indexOf(o);
		if (i < 0)
			return false;
		remove(i);
		return true;
	}

	@Override
	public MapLayer set(int index, MapLayer layer) {
		MapLayer old = super.set(index, layer);
		map.requestRedraw();
		return old;
	}
}
