package cn.braverex.ucmap.openGIS;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Options of an online raster source: the cache rank names an on-disk tile cache,
 * tilecache/&lt;cacheRank&gt;/z/x/y under the Context's files directory (or under baseDir when
 * one is given). A source with options reads tiles from there first and stores what it fetches.
 */
public class SourceOptions implements TileStore {
	public final File directory;

	public SourceOptions(Context context, File baseDir, String cacheRank) {
		File base = baseDir != null ? baseDir : context.getFilesDir();
		directory = new File(new File(base, "tilecache"), cacheRank);
	}

	File file(TileKey tile) {
		return new File(directory, tile.zoomLevel + File.separator + tile.tileX + File.separator + tile.tileY);
	}

	@Override
	public TileWriter openTileWriter(final TileKey tile) {
		return new TileWriter() {
			@Override
			public void write(byte[] data) throws IOException {
				File f = file(tile);
				f.getParentFile().mkdirs();
				File tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
				try (FileOutputStream out = new FileOutputStream(tmp)) {
					out.write(data);
				}
				if (!tmp.renameTo(f)) {
					tmp.delete();
					throw new IOException("cannot store " + f);
				}
			}
		};
	}

	@Override
	public TileReader getTile(TileKey tile) {
		final File f = file(tile);
		if (!f.isFile())
			return null;
		try {
			final byte[] data = Files.readAllBytes(f.toPath());
			return () -> new ByteArrayInputStream(data);
		} catch (IOException e) {
			return null;
		}
	}
}
