package cn.braverex.ucmap.openGIS;

import android.graphics.Path;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * @ingroup Layer
 * @brief 在线矢量瓦片图层
 *
 * Shows Mapbox Vector Tiles from an online server: the tiles of the visible area are fetched off
 * the main thread from the {X}/{Y}/{Z} URL template, decoded, and their points, lines and polygons
 * drawn in a plain default style. The layer joins the map's layer list itself.
 */
public class UCVectorTileLayer implements UCLayer {
	private String name = "UCVectorTileLayer";
	private final TileLayer layer;

	/**
	 * @param map the map
	 * @param serverURL tile URL template with {X}, {Y} and {Z}
	 * @param diffSrs non-zero when the server's tile grid is EPSG:4326 (as MapSettings.projectionType 1)
	 * rather than the map's own
	 * @param visible initial visibility
	 */
	public UCVectorTileLayer(MapEngine map, String serverURL, int diffSrs, boolean visible) {
		layer = new TileLayer(map, serverURL, diffSrs != 0);
		layer.owner = this;
		layer.setVisible(visible);
		map.getLayers().addLayer(layer);
	}

	@Override
	public MapLayer get() {
		return layer;
	}

	@Override
	public void setVisible(boolean visible) {
		layer.setVisible(visible);
	}

	@Override
	public boolean getVisible() {
		return layer.isVisible();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public double getMinScale() {
		return layer.getMinScale();
	}

	@Override
	public void setMinScale(double min) {
		layer.setMinScale(min);
	}

	@Override
	public double getMaxScale() {
		return layer.getMaxScale();
	}

	@Override
	public void setMaxScale(double max) {
		layer.setMaxScale(max);
	}

	/** Waits until no tile fetch is in flight; false on timeout. */
	boolean awaitTiles(long timeoutMs) throws InterruptedException {
		return layer.awaitIdle(timeoutMs);
	}

	static final class TileLayer extends MapLayer implements MapEngine.UpdateListener {
		private static final int COLOR = 0xFF2060C0, MAX_ZOOM = 22, MAX_TILES = 64;
		private static final ExecutorService FETCH = Executors.newFixedThreadPool(2, r -> {
			Thread t = new Thread(r, "vector-tiles");
			t.setDaemon(true);
			return t;
		});

		private final String url;
		/** The server's grid is the EPSG:4326 one whatever the map uses. */
		private final boolean geographic;
		/** Decoded tiles by "z/x/y", least recently drawn first; an empty list for a failed fetch. */
		private final Map<String, List<VectorTileDecoder.Layer>> tiles = Collections.synchronizedMap(
				new LinkedHashMap<String, List<VectorTileDecoder.Layer>>(16, 0.75f, true) {
					@Override
					protected boolean removeEldestEntry(Map.Entry<String, List<VectorTileDecoder.Layer>> e) {
						return size() > 4 * MAX_TILES;
					}
				});
		private final Map<String, Boolean> loading = new java.util.concurrent.ConcurrentHashMap<>();
		private final android.graphics.Paint fill = paint(android.graphics.Paint.Style.FILL, 0x60000000 | COLOR & 0xFFFFFF);
		private final android.graphics.Paint stroke = paint(android.graphics.Paint.Style.STROKE, COLOR);
		private final android.graphics.Paint dot = paint(android.graphics.Paint.Style.FILL, COLOR);

		TileLayer(MapEngine map, String url, boolean geographic) {
			super(map);
			this.url = url;
			this.geographic = geographic;
		}

		private static android.graphics.Paint paint(android.graphics.Paint.Style style, int color) {
			android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
			p.setStyle(style);
			p.setColor(color);
			p.setStrokeWidth(2);
			return p;
		}

		/** Position and size changes fetch the new view's tiles before it is drawn. */
		@Override
		public void onMapEvent(MapEvent event, MapState pos) {
			Viewport view = map.getPixels();
			boolean mapDegrees = MapSettings.degrees();
			int[] r = range(view, mapDegrees, geographic || mapDegrees);
			if (r != null && isVisible())
				for (int ty = r[3]; ty <= r[4]; ty++)
					for (int tx = r[1]; tx <= r[2]; tx++)
						tile(r[0], tx, ty);
		}

		/** The view's tiles in the server's grid as {zoom, x0, x1, y0, y1}; null before layout or past MAX_TILES. */
		private static int[] range(Viewport view, boolean mapDegrees, boolean serverDegrees) {
			BBox box = view.getBBox((BBox) null, 0);
			if (Double.isNaN(box.minX))
				return null;
			int zoom = (int) Math.max(0, Math.min(MAX_ZOOM, Math.round(Math.log(view.pos.zoom) / Math.log(2))));
			int n = 1 << zoom, rows = serverDegrees ? Math.max(1, n / 2) : n;
			int[] r = { zoom, clamp(box.minX * n, n), clamp(box.maxX * n, n), clamp(gridY(box.minY, mapDegrees, serverDegrees) * n, rows),
					clamp(gridY(box.maxY, mapDegrees, serverDegrees) * n, rows) };
			return (r[2] - r[1] + 1) * (r[4] - r[3] + 1) > MAX_TILES ? null : r;
		}

		@Override
		public void draw(RenderFrame frame) {
			Viewport view = frame.view;
			boolean mapDegrees = MapSettings.degrees(), serverDegrees = geographic || mapDegrees;
			int[] r = range(view, mapDegrees, serverDegrees);
			if (r == null)
				return;
			int n = 1 << r[0];
			PlanePoint p = new PlanePoint();
			for (int ty = r[3]; ty <= r[4]; ty++)
				for (int tx = r[1]; tx <= r[2]; tx++) {
					List<VectorTileDecoder.Layer> tile = tile(r[0], tx, ty);
					if (tile == null)
						continue;
					// Each tile paints only its own square: the server's buffer and clip edges stay hidden.
					// Whole-pixel corners keep the seam between two tiles free of half-covered pixels.
					Path square = new Path();
					for (int c = 0; c < 4; c++) {
						view.fromMap((tx + (c == 1 || c == 2 ? 1 : 0)) / (double) n,
								gridY((ty + c / 2) / (double) n, serverDegrees, mapDegrees), false, p);
						if (c == 0)
							square.moveTo(Math.round(p.x), Math.round(p.y));
						else
							square.lineTo(Math.round(p.x), Math.round(p.y));
					}
					int save = frame.canvas.save();
					frame.canvas.clipPath(square);
					for (VectorTileDecoder.Layer l : tile)
						for (VectorTileDecoder.Feature f : l.features) {
							Path path = new Path();
							path.setFillType(Path.FillType.EVEN_ODD);
							for (int[] part : f.parts)
								for (int i = 0; i < part.length; i += 2) {
									double sx = (tx + part[i] / (double) l.extent) / n;
									double sy = (ty + part[i + 1] / (double) l.extent) / n;
									view.fromMap(sx, gridY(sy, serverDegrees, mapDegrees), false, p);
									if (f.type == VectorTileDecoder.POINT)
										frame.canvas.drawCircle((float) p.x, (float) p.y, 5, dot);
									else if (i == 0)
										path.moveTo((float) p.x, (float) p.y);
									else
										path.lineTo((float) p.x, (float) p.y);
								}
							if (f.type == VectorTileDecoder.POLYGON)
								frame.canvas.drawPath(path, fill);
							if (f.type != VectorTileDecoder.POINT)
								frame.canvas.drawPath(path, stroke);
						}
					frame.canvas.restoreToCount(save);
				}
		}

		/** Leaving the map drops the decoded tiles. */
		@Override
		void onDetach() {
			tiles.clear();
		}

		private static int clamp(double v, int count) {
			return (int) Math.max(0, Math.min(count - 1, Math.floor(v)));
		}

		/** A normalised y of one grid (degrees: EPSG:4326, else EPSG:3857) in the other grid. */
		private static double gridY(double y, boolean fromDegrees, boolean toDegrees) {
			if (fromDegrees == toDegrees)
				return y;
			double lat = fromDegrees ? 90 - y * 360 : Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
			if (toDegrees)
				return (90 - lat) / 360;
			lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
			return (1 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / Math.PI) / 2;
		}

		/** The decoded tile, or null while it is fetched (the fetch starts if it has not). */
		private List<VectorTileDecoder.Layer> tile(int zoom, int x, int y) {
			String key = zoom + "/" + x + "/" + y;
			List<VectorTileDecoder.Layer> tile = tiles.get(key);
			if (tile != null || loading.putIfAbsent(key, Boolean.TRUE) != null)
				return tile;
			FETCH.execute(() -> {
				List<VectorTileDecoder.Layer> decoded = Collections.emptyList();
				try {
					decoded = new VectorTileDecoder().decode(download(url.replaceAll("(?i)\\{X\\}", String.valueOf(x))
							.replaceAll("(?i)\\{Y\\}", String.valueOf(y)).replaceAll("(?i)\\{Z\\}", String.valueOf(zoom))));
				} catch (IOException | RuntimeException e) {
					android.util.Log.w("UCVectorTileLayer", "tile " + key + ": " + e);
				} finally {
					tiles.put(key, decoded);
					synchronized (this) {
						loading.remove(key);
						notifyAll();
					}
					map.requestRedraw();
				}
			});
			return null;
		}

		private static byte[] download(String address) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				byte[] data = out.toByteArray();
				if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b)
					data = new GZIPInputStream(new java.io.ByteArrayInputStream(data)).readAllBytes();
				return data;
			} finally {
				c.disconnect();
			}
		}

		boolean awaitIdle(long timeoutMs) throws InterruptedException {
			return SimpleWorker.waitFor(this, loading::isEmpty, timeoutMs);
		}
	}
}
