package cn.braverex.ucmap.openGIS;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A raster tile source: a URL template in two parts (base and tail, split as AbstractVectorLayer.Job.createSource
 * and UCMapView do) whose {X}, {Y} and {Z} are filled per tile, a zoom range and an optional tile
 * store (tileSource) read before the network. A local source (MBTILES, RASTERCACHE) reads its
 * store only.
 */
public class RasterSource extends TileSourceBase {
	public TileStore tileSource;
	private String base, tail;
	private boolean local;
	private int providerType;

	public RasterSource(String url, int minZoom, int maxZoom) {
		this(url, "", minZoom, maxZoom);
	}

	public RasterSource(String base, String tail, int minZoom, int maxZoom) {
		setUrl(base, tail, minZoom, maxZoom);
	}

	public void setUrl(String base, String tail, int minZoom, int maxZoom) {
		this.base = base;
		this.tail = tail;
		this.minZoom = Math.max(0, minZoom);
		this.maxZoom = Math.max(this.minZoom, maxZoom);
	}

	/** The options' on-disk cache becomes the tile store of an online source. */
	public void setOptions(SourceOptions options) {
		if (!local)
			tileSource = options;
	}

	/**
	 * 1: a WMTS EPSG:4326 grid numbered from 0 at two tiles wide, one level below the
	 * EPSG:4326 grid the map uses, so {Z} is filled with level - 1.
	 */
	public void setProviderType(int type) {
		providerType = type;
	}

	void setLocal(boolean local) {
		this.local = local;
	}

	void setTileSource(TileStore store) {
		tileSource = store;
	}

	/**
	 * The URL of a tile: base + tail with {X} = column, {Y} = row, {Z} = level; characters a URL
	 * may not hold as they are (spaces, braces left over, non-ASCII) are percent-encoded.
	 */
	String url(TileKey tile) {
		int z = providerType == 1 ? tile.zoomLevel - 1 : tile.zoomLevel;
		String u = (base + tail).replace("{X}", Integer.toString(tile.tileX))
				.replace("{Y}", Integer.toString(tile.tileY)).replace("{Z}", Integer.toString(z));
		StringBuilder sb = new StringBuilder();
		for (byte c : u.getBytes(StandardCharsets.UTF_8)) {
			if (c > 0x20 && c < 0x7f && "{}|\\^`<>\"".indexOf(c) < 0)
				sb.append((char) c);
			else
				sb.append(String.format("%%%02X", c & 0xff));
		}
		return sb.toString();
	}

	@Override
	byte[] fetch(TileKey tile) throws IOException {
		TileStore store = tileSource;
		if (store != null) {
			TileReader stored = store.getTile(tile);
			if (stored != null) {
				try (InputStream in = stored.getInputStream()) {
					return in.readAllBytes();
				}
			}
		}
		if (local)
			return null;
		byte[] data = download(url(tile));
		if (store != null) {
			TileWriter out = store.openTileWriter(tile);
			if (out != null)
				out.write(data);
		}
		return data;
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		try {
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code);
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			c.disconnect();
		}
	}
}
