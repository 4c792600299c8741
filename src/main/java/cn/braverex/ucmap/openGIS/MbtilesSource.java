package cn.braverex.ucmap.openGIS;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vividsolutions.jts.geom.Envelope;

import java.io.ByteArrayInputStream;

/**
 * Read-only tile store over an .mbtiles file (SQLite: tiles(zoom_level, tile_column, tile_row,
 * tile_data) with rows counted from the bottom of the grid in force, metadata(name, value)).
 */
public class MbtilesSource implements TileStore {
	private final SQLiteDatabase db;

	public MbtilesSource(SQLiteDatabase.CursorFactory factory, String path) {
		db = SQLiteDatabase.openDatabase(path, factory, SQLiteDatabase.OPEN_READONLY);
	}

	/** The metadata bounds (west, south, east, north in degrees), or null without them. */
	public Envelope getEnvelope() {
		try (Cursor c = db.rawQuery("select value from metadata where name='bounds'", null)) {
			if (!c.moveToFirst())
				return null;
			String[] v = c.getString(0).split(",");
			return new Envelope(Double.parseDouble(v[0].trim()), Double.parseDouble(v[2].trim()),
					Double.parseDouble(v[1].trim()), Double.parseDouble(v[3].trim()));
		}
	}

	@Override
	public TileWriter openTileWriter(TileKey tile) {
		return null;
	}

	@Override
	public TileReader getTile(TileKey tile) {
		String[] args = { Integer.toString(tile.zoomLevel), Integer.toString(tile.tileX),
				Integer.toString(TileManager.rows(tile.zoomLevel) - 1 - tile.tileY) };
		try (Cursor c = db.rawQuery("select tile_data from tiles where zoom_level=? and tile_column=? and tile_row=?", args)) {
			if (!c.moveToFirst())
				return null;
			final byte[] data = c.getBlob(0);
			return () -> new ByteArrayInputStream(data);
		}
	}
}
