/*
 * Serves each matching request by encoding a fresh tile from the in-memory feature list. tile()
 * clones each feature's geometry and projects it into tile pixels. It skips the feature when its
 * envelope misses the buffered tile and clips it when it reaches past. It then emits one MVT
 * feature per geometry type present, built by commands() and path() with one cursor shared across
 * that type's parts. Property keys and values are numbered in first-seen order across the whole
 * tile and written after all features, followed by the extent and version fields.
 */
package cn.braverex.ucmap.stubs;

import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.*;
import io.jeo.geojson.GeoJSONReader;
import io.jeo.vector.Feature;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an online vector-tile server, for tests and trying the library offline. It holds a
 * GeoJSON data set (lon/lat) and answers GET /{Z}/{X}/{Y}.mvt on 127.0.0.1 (a free port) with a
 * Mapbox Vector Tile (layer "features", extent 4096) encoded on the fly: each feature clipped to the
 * tile plus a small buffer, on the EPSG:3857 grid or, if geographic, the EPSG:4326 grid whose tiles
 * span 360/2^z degrees both ways, rows counted down from latitude 90.
 * Run: java cn.braverex.ucmap.stubs.VectorTileServer data.geojson [4326] - prints the URL template.
 */
public final class VectorTileServer implements Closeable {
	static final int EXTENT = 4096, BUFFER = 64;
	private final List<Feature> features = new ArrayList<>();
	private final boolean geographic;
	private final HttpServer http;
	private final AtomicInteger requests = new AtomicInteger();

	public VectorTileServer(String geojson, boolean geographic) throws IOException {
		for (Feature f : new GeoJSONReader().features(geojson))
			features.add(f);
		this.geographic = geographic;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Pattern path = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?");
		http.createContext("/", ex -> {
			requests.incrementAndGet();
			Matcher m = path.matcher(ex.getRequestURI().getPath());
			boolean found = m.matches();
			byte[] body = found ? tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3))) : "no such tile".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", found ? "application/vnd.mapbox-vector-tile" : "text/plain");
			ex.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
	}

	/** The URL template of the tiles, e.g. http://127.0.0.1:40123/{Z}/{X}/{Y}.mvt */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/{Z}/{X}/{Y}.mvt";
	}

	/** How many requests have been answered so far. */
	public int requests() {
		return requests.get();
	}

	@Override
	public void close() {
		http.stop(0);
	}

	/** Encodes tile (z, x, y): features in tile pixels (0..4096, y down), clipped. */
	public byte[] tile(int z, int x, int y) {
		double n = Math.pow(2, z);
		Envelope clip = new Envelope(-BUFFER, EXTENT + BUFFER, -BUFFER, EXTENT + BUFFER);
		Geometry box = new GeometryFactory().toGeometry(clip);
		Map<String, Integer> keys = new LinkedHashMap<>();
		Map<Object, Integer> values = new LinkedHashMap<>();
		ByteArrayOutputStream layer = new ByteArrayOutputStream();
		bytes(layer, 1, "features".getBytes(StandardCharsets.UTF_8));
		for (Feature f : features) {
			Geometry g = (Geometry) f.geometry().clone();
			g.apply(new CoordinateSequenceFilter() {
				public void filter(CoordinateSequence seq, int i) {
					double lon = seq.getOrdinate(i, 0), lat = seq.getOrdinate(i, 1);
					double ny = geographic ? (90 - lat) / 360 : (1 - Math.log(Math.tan(Math.PI / 4
							+ Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))) / 2)) / Math.PI) / 2;
					seq.setOrdinate(i, 0, ((lon + 180) / 360 * n - x) * EXTENT);
					seq.setOrdinate(i, 1, (ny * n - y) * EXTENT);
				}
				public boolean isDone() { return false; }
				public boolean isGeometryChanged() { return true; }
			});
			if (!g.getEnvelopeInternal().intersects(clip))
				continue;
			if (!clip.contains(g.getEnvelopeInternal())) {
				try {
					g = g.intersection(box);
				} catch (RuntimeException invalid) { // e.g. a self-crossing polygon: sent unclipped
				}
			}
			ByteArrayOutputStream tags = new ByteArrayOutputStream();
			for (Map.Entry<String, Object> p : f.map().entrySet()) {
				if (p.getValue() == null || p.getValue() instanceof Geometry)
					continue;
				varint(tags, keys.computeIfAbsent(p.getKey(), k -> keys.size()));
				varint(tags, values.computeIfAbsent(p.getValue(), k -> values.size()));
			}
			for (int type = 1; type <= 3; type++) {
				List<Integer> cmds = new ArrayList<>();
				commands(g, type, cmds, new int[2]);
				if (cmds.isEmpty())
					continue;
				ByteArrayOutputStream feature = new ByteArrayOutputStream();
				bytes(feature, 2, tags.toByteArray());
				varint(feature, 3 << 3);
				varint(feature, type);
				ByteArrayOutputStream geometry = new ByteArrayOutputStream();
				for (int c : cmds)
					varint(geometry, c);
				bytes(feature, 4, geometry.toByteArray());
				bytes(layer, 2, feature.toByteArray());
			}
		}
		for (String k : keys.keySet())
			bytes(layer, 3, k.getBytes(StandardCharsets.UTF_8));
		for (Object v : values.keySet())
			bytes(layer, 4, value(v));
		varint(layer, 5 << 3);
		varint(layer, EXTENT);
		varint(layer, 15 << 3);
		varint(layer, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bytes(out, 3, layer.toByteArray());
		return out.toByteArray();
	}

	/** Geometry commands of g's parts of one MVT type (1 point, 2 line, 3 polygon); cursor = last x,y. */
	private static void commands(Geometry g, int type, List<Integer> out, int[] cursor) {
		if (g instanceof GeometryCollection) {
			for (int i = 0; i < g.getNumGeometries(); i++)
				commands(g.getGeometryN(i), type, out, cursor);
		} else if (g instanceof Point && type == 1 && !g.isEmpty()) {
			path(new Coordinate[] { g.getCoordinate() }, false, out, cursor);
		} else if (g instanceof LineString && type == 2) {
			path(g.getCoordinates(), false, out, cursor);
		} else if (g instanceof Polygon && type == 3) {
			Polygon p = (Polygon) g;
			for (int r = -1; r < p.getNumInteriorRing(); r++) {
				Coordinate[] ring = (r < 0 ? p.getExteriorRing() : p.getInteriorRingN(r)).getCoordinates();
				// Exterior rings are clockwise on screen (y down), holes the other way.
				if (ring.length >= 4 && CGAlgorithms.isCCW(ring) != (r < 0))
					ring = ((LineString) p.getFactory().createLineString(ring).reverse()).getCoordinates();
				path(ring, true, out, cursor);
			}
		}
	}

	private static void path(Coordinate[] cs, boolean ring, List<Integer> out, int[] cursor) {
		List<int[]> pts = new ArrayList<>();
		for (int i = 0; i < cs.length - (ring ? 1 : 0); i++) {
			int[] p = { (int) Math.round(cs[i].x), (int) Math.round(cs[i].y) };
			if (pts.isEmpty() || p[0] != pts.get(pts.size() - 1)[0] || p[1] != pts.get(pts.size() - 1)[1])
				pts.add(p);
		}
		if (pts.size() < (ring ? 3 : cs.length > 1 ? 2 : 1))
			return;
		for (int i = 0; i < pts.size(); i++) {
			if (i < 2)
				out.add(i == 0 ? 1 | 1 << 3 : 2 | (pts.size() - 1) << 3);
			out.add(zigzag(pts.get(i)[0] - cursor[0]));
			out.add(zigzag(pts.get(i)[1] - cursor[1]));
			cursor[0] = pts.get(i)[0];
			cursor[1] = pts.get(i)[1];
		}
		if (ring)
			out.add(7 | 1 << 3);
	}

	private static byte[] value(Object v) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (v instanceof Boolean) {
			varint(b, 7 << 3);
			varint(b, (Boolean) v ? 1 : 0);
		} else if (v instanceof Integer || v instanceof Long) {
			varint(b, 4 << 3);
			varint(b, ((Number) v).longValue());
		} else if (v instanceof Number) {
			varint(b, 3 << 3 | 1);
			long bits = Double.doubleToLongBits(((Number) v).doubleValue());
			for (int i = 0; i < 8; i++)
				b.write((int) (bits >>> (8 * i)));
		} else
			bytes(b, 1, v.toString().getBytes(StandardCharsets.UTF_8));
		return b.toByteArray();
	}

	private static int zigzag(int v) {
		return (v << 1) ^ (v >> 31);
	}

	private static void varint(ByteArrayOutputStream out, long v) {
		for (; (v & ~0x7fL) != 0; v >>>= 7)
			out.write((int) (v & 0x7f) | 0x80);
		out.write((int) v);
	}

	private static void bytes(ByteArrayOutputStream out, int field, byte[] data) {
		varint(out, field << 3 | 2);
		varint(out, data.length);
		out.write(data, 0, data.length);
	}

	public static void main(String[] args) throws IOException {
		VectorTileServer s = new VectorTileServer(new String(Files.readAllBytes(Paths.get(args[0])),
				StandardCharsets.UTF_8), args.length > 1 && args[1].equals("4326"));
		System.out.println(s.url());
	}
}
