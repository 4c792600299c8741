/*
 * Parses protobuf tile bytes by hand with a cursor pos over buf: decode walks the top-level
 * fields, layer collects names, features and the key and value tables, and feature gathers the
 * type and raw geometry, which geometry() turns into absolute coordinate parts. Any
 * RuntimeException, such as reading past the buffer or a bad tag index, becomes an IOException
 * naming the byte position.
 */
package cn.braverex.ucmap.openGIS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a Mapbox Vector Tile (protobuf, spec 2.x): its layers, their features with properties, and
 * the geometry commands as tile coordinates (0..extent, y down). Strings go through Utf8Decoder.
 * One instance per thread, since the string decoder keeps its buffer.
 */
final class VectorTileDecoder {
	static final int POINT = 1, LINESTRING = 2, POLYGON = 3;

	static final class Layer {
		String name;
		/**
		 * Used when the layer omits field 5.
		 */
		int extent = 4096;
		final List<Feature> features = new ArrayList<>();
	}

	/**
	 * parts: x,y pairs. A point feature has one part per point, a line one per line string, a
	 * polygon one per ring, closed (its last point repeats the first).
	 */
	static final class Feature {
		int type;
		final Map<String, Object> properties = new HashMap<>();
		int[][] parts = new int[0][];
		/**
		 * Raw key and value index pairs, kept until the whole layer has been read.
		 */
		private int[] tags = new int[0];
	}

	private final Utf8Decoder strings = new Utf8Decoder();
	private byte[] buf;
	private int pos;

	List<Layer> decode(byte[] data) throws IOException {
		buf = data;
		pos = 0;
		List<Layer> layers = new ArrayList<>();
		try {
			while (pos < data.length) {
				int key = (int) varint();
				// Key 3<<3|2 is field 3, length-delimited: a layer; every other field is skipped
				// by its wire type.
				if (key == (3 << 3 | 2))
					layers.add(layer(end()));
				else
					skip(key);
			}
			// A skipped fixed-width field can move pos beyond the end, which is reported as a
			// cut-off tile.
			if (pos != data.length)
				throw new IOException("vector tile cut off");
		} catch (RuntimeException e) {
			throw new IOException("malformed vector tile at byte " + pos, e);
		}
		return layers;
	}

	private Layer layer(int end) throws IOException {
		Layer layer = new Layer();
		List<String> keys = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		while (pos < end) {
			int key = (int) varint();
			switch (key) {
			case 1 << 3 | 2: layer.name = string(); break;
			case 2 << 3 | 2: layer.features.add(feature(end())); break;
			case 3 << 3 | 2: keys.add(string()); break;
			case 4 << 3 | 2: values.add(value(end())); break;
			case 5 << 3: layer.extent = (int) varint(); break;
			default: skip(key);
			}
		}
		// Tags are resolved only after the loop because the key and value tables may follow the
		// features; an odd trailing index is ignored.
		for (Feature f : layer.features)
			for (int i = 0; i + 1 < f.tags.length; i += 2)
				f.properties.put(keys.get(f.tags[i]), values.get(f.tags[i + 1]));
		return layer;
	}

	private Feature feature(int end) throws IOException {
		Feature f = new Feature();
		int[] geometry = new int[0];
		while (pos < end) {
			int key = (int) varint();
			// Only the field number is matched, so tags and geometry are accepted packed or not;
			// ints checks the wire type.
			switch (key >>> 3) {
			case 2: f.tags = ints(key, f.tags); break;
			case 3: f.type = (int) varint(); break;
			case 4: geometry = ints(key, geometry); break;
			default: skip(key);
			}
		}
		f.parts = geometry(f.type, geometry);
		return f;
	}

	/** Command integers: id in the low 3 bits (1 MoveTo, 2 LineTo, 7 ClosePath), count above. */
	static int[][] geometry(int type, int[] g) throws IOException {
		List<int[]> parts = new ArrayList<>();
		// Each coordinate pair costs two command integers and a ClosePath one, so 2 * g.length
		// bounds the output.
		int[] xy = new int[2 * g.length + 2];
		int n = 0, start = 0, x = 0, y = 0;
		for (int i = 0; i < g.length;) {
			// For example 9 is MoveTo (9 & 7 = 1) with count 1, and 15 is ClosePath (15 & 7 = 7).
			int id = g[i] & 7, count = g[i++] >>> 3;
			if (id == 7) {
				// ClosePath repeats the part's first point only when the part already holds one;
				// its count is ignored.
				if (n - start >= 2) {
					xy[n++] = xy[start];
					xy[n++] = xy[start + 1];
				}
				continue;
			}
			if (id != 1 && id != 2 || i + 2 * count > g.length)
				throw new IOException("bad geometry command " + g[i - 1]);
			for (int c = 0; c < count; c++) {
				// MoveTo, or every point of a point feature, flushes the current non-empty part
				// and starts a new one.
				if (id == 1 || type == POINT) {
					if (n > start)
						parts.add(java.util.Arrays.copyOfRange(xy, start, n));
					start = n;
				}
				// Deltas accumulate across the whole feature: zigzag 3 gives -2 and 4 gives 2.
				x += zigzag(g[i++]);
				y += zigzag(g[i++]);
				xy[n++] = x;
				xy[n++] = y;
			}
		}
		if (n > start)
			parts.add(java.util.Arrays.copyOfRange(xy, start, n));
		return parts.toArray(new int[0][]);
	}

	private Object value(int end) throws IOException {
		Object v = null;
		while (pos < end) {
			int key = (int) varint();
			switch (key) {
			case 1 << 3 | 2: v = string(); break;
			case 2 << 3 | 5: v = Float.intBitsToFloat((int) fixed(4)); break;
			case 3 << 3 | 1: v = Double.longBitsToDouble(fixed(8)); break;
			// int64 and uint64 are kept as the raw varint; 1122 undoes zigzag for sint64.
			case 4 << 3: case 5 << 3: v = varint(); break;
			case 6 << 3: long u = varint(); v = (u >>> 1) ^ -(u & 1); break;
			case 7 << 3: v = varint() != 0; break;
			default: skip(key);
			}
		}
		return v;
	}

	/** Appends a repeated uint32 field, packed (wire type 2) or not. */
	private int[] ints(int key, int[] into) throws IOException {
		if ((key & 7) != 2) {
			int[] r = java.util.Arrays.copyOf(into, into.length + 1);
			r[into.length] = (int) varint();
			return r;
		}
		int end = end();
		// Every packed varint takes at least one byte, so the remaining byte count bounds the
		// entries; the copy is trimmed to n.
		int[] r = java.util.Arrays.copyOf(into, into.length + (end - pos));
		int n = into.length;
		while (pos < end)
			r[n++] = (int) varint();
		return java.util.Arrays.copyOf(r, n);
	}

	private static int zigzag(int v) {
		return (v >>> 1) ^ -(v & 1);
	}

	private long varint() throws IOException {
		long v = 0;
		// At most ten bytes; a byte with the high bit clear (non-negative) ends the number.
		for (int shift = 0; shift < 64; shift += 7) {
			byte b = buf[pos++];
			v |= (long) (b & 0x7f) << shift;
			if (b >= 0)
				return v;
		}
		throw new IOException("varint too long");
	}

	private long fixed(int bytes) {
		long v = 0;
		// Little-endian, lowest byte first.
		for (int i = 0; i < bytes; i++)
			v |= (buf[pos++] & 0xffL) << (8 * i);
		return v;
	}

	/** Reads a length and returns where that length-delimited field ends. */
	private int end() throws IOException {
		long len = varint();
		// Comparing against the remaining bytes rejects negative or oversized lengths before the
		// int cast.
		if (len < 0 || len > buf.length - pos)
			throw new IOException("field length " + len + " past the end");
		return pos + (int) len;
	}

	private String string() throws IOException {
		int end = end();
		String s = strings.decode(buf, pos, end - pos);
		pos = end;
		return s;
	}

	private void skip(int key) throws IOException {
		// Wire types 0 varint, 1 fixed64, 2 length-delimited and 5 fixed32 are skipped; groups and
		// unknown types stop decoding.
		switch (key & 7) {
		case 0: varint(); break;
		case 1: pos += 8; break;
		case 2: pos = end(); break;
		case 5: pos += 4; break;
		default: throw new IOException("wire type " + (key & 7));
		}
	}
}
