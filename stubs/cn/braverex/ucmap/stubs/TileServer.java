/*
 * Raster tile server stand-in, for tests and example runs only (not part of the library).
 * A com.sun.net.httpserver server bound to 127.0.0.1 on a free port. Every GET is answered with
 * a 256x256 PNG filled with one colour computed from the request (path and query), so each tile
 * URL gets its own image; a request whose URI contains "missing" gets 404. It counts and records
 * the requests it served.
 */
package cn.braverex.ucmap.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class TileServer implements Closeable {
	private final HttpServer server;
	/** The request URIs served so far (path?query), in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public TileServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			requests.add(uri);
			byte[] body = uri.contains("missing") ? new byte[0] : png(colorFor(uri));
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** http://127.0.0.1:port */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Opaque ARGB colour of the tile answered for a request URI (path?query). */
	public static int colorFor(String uri) {
		int h = uri.hashCode() * 0x9E3779B1;
		return 0xFF000000 | (h ^ (h >>> 15)) & 0xFFFFFF;
	}

	public static byte[] png(int argb) throws IOException {
		int size = 256;
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0, i = 0; y < size; y++) {
			raw[i++] = 0;
			for (int x = 0; x < size; x++) {
				raw[i++] = (byte) (argb >> 16);
				raw[i++] = (byte) (argb >> 8);
				raw[i++] = (byte) argb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(o, "IHDR", new byte[] { 0, 0, 1, 0, 0, 0, 1, 0, 8, 2, 0, 0, 0 });
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		o.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		o.write(t);
		o.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt((int) crc.getValue());
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
