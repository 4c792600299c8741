/*
 * Serves map tiles stored as image blobs in two SQLite databases and acts as the projection for
 * that tile grid. The constructor opens both databases and reads a single metadata row from the
 * first one to set origin, resolution and maximum zoom. getTile turns a global tile key into the
 * stored zoom, row and col, then queries one database chosen by tileY parity: odd goes to the
 * first, even to the second. Writing is not supported, because openTileWriter returns null.
 */
package cn.braverex.ucmap.openGIS;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Tiles come from two SQLite files. The tile's tileY value being odd or even picks which file a tile
 * is read from.
 */
final class SqliteTileSource implements TileStore,Projection {
	private final SQLiteDatabase firstDb;
	private final SQLiteDatabase secondDb;
	private final DbHelper firstHelper;
	private final DbHelper secondHelper;

	private int baseZoom=10;
	private double originX;
	private double originY;
	private double resolution;


	private double[] bounds;
	private int[] intMeta;

	public SqliteTileSource(Context context,String filePath,String fileFirst,String fileSecond){
		firstHelper = new DbHelper(context, fileFirst);
		// setWriteAheadLoggingEnabled exists only from API 16, so older devices open the files
		// without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			firstHelper.setWriteAheadLoggingEnabled(true);
		}
		firstDb = firstHelper.getReadableDatabase();

		secondHelper = new DbHelper(context, fileSecond);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			secondHelper.setWriteAheadLoggingEnabled(true);
		}
		secondDb = secondHelper.getReadableDatabase();

		// bounds takes the first six metadata columns and intMeta the next five. If the table has
		// no row, both arrays keep their default zeros.
		bounds = new double[6];
		intMeta = new int[5];
		
		Cursor cursor = firstDb.query("metadata", null, null, null, null, null,
				null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			bounds[0] = cursor.getDouble(0);
			bounds[1] = cursor.getDouble(1);
			bounds[2] = cursor.getDouble(2);
			bounds[3] = cursor.getDouble(3);
			bounds[4] = cursor.getDouble(4);
			bounds[5] = cursor.getDouble(5);
			
			intMeta[0] = cursor.getInt(6);
			intMeta[1] = cursor.getInt(7);
			intMeta[2] = cursor.getInt(8);
			intMeta[3] = cursor.getInt(9);
			intMeta[4] = cursor.getInt(10);
		}
		cursor.close();
		// Resolution is bounds[1] divided by 180 / 2^(baseZoom + intMeta[0] - 2) / 256. With
		// intMeta[0] = 2 that divisor is 180 / 1024 / 256, about 0.000687.
		originX=bounds[0];
		originY=bounds[3];
		resolution=bounds[1]/(180.0/Math.pow(2.0, baseZoom+intMeta[0]-2)/256.0);
	}

	final class DbHelper extends SQLiteOpenHelper {

		public DbHelper(final Context context, final String file) {
			// With version 1 and an empty onCreate, the helper only opens existing files and never
			// creates or migrates tables. Upgrade and downgrade both fall through to that no-op.
			super(context, file, null, 1);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, int oldVersion,
				int newVersion) {
			onCreate(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			onUpgrade(db, oldVersion, newVersion);
		}
	}
	
	@Override
	public TileWriter openTileWriter(TileKey tile) {
		return null;
	}

	@Override
	public TileReader getTile(TileKey tile) {
		// The local named zoom is 256 * 2^(tile.zoomLevel - baseZoom). For tile.zoomLevel = 12 it is 1024, so row
		// = tileY - 1024 and col = tileX - 2048 at zoom level 2.
		int zoom=(int)(256.0*Math.pow(2, tile.zoomLevel-baseZoom));
		String sql=String.format("select img from tiles where zoom=%d and row=%d and col=%d", 
				tile.zoomLevel-baseZoom,tile.tileY-zoom,tile.tileX-(zoom<<1));
		Cursor cursor;
		// A negative tileY gives -1 here, so it is treated as odd.
		if((tile.tileY%2)!=0){
			cursor=firstDb.rawQuery(sql,null);
		} else {
			cursor=secondDb.rawQuery(sql,null);
		}
		
		// The blob is read into a byte array before the cursor closes, so the returned stream
		// stays usable. A missing row returns null.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			final ByteArrayInputStream stream=new ByteArrayInputStream(cursor.getBlob(0));
			cursor.close();
			return new StreamTile(tile, stream);
		}
		cursor.close();
		return null;
	}

	@Override
	public double toColumn(double x) {
		// Uses the same offset-and-divide as the linear projection, with the origin taken from
		// bounds[0] and bounds[3].
		return(x - originX)/resolution;
	}

	@Override
	public double toRow(double y) {
		return(y - originY)/resolution;
	}

	@Override
	public double fromColumn(double column) {
		return column * resolution + originX;
	}

	@Override
	public double fromRow(double row) {
		return row * resolution + originY;
	}
	
	/**
	 * Maximum zoom is baseZoom plus the first integer metadata column, while getZoom reports
	 * baseZoom only.
	 */
	public int getMaxZoom() {
		return baseZoom+intMeta[0];
	}
	
	@Override
	public int getZoom() {
		return baseZoom;
	}
	
	final class StreamTile implements TileReader{
		private InputStream stream;
		public StreamTile(TileKey tile,InputStream stream){
			this.stream=stream;
		}
		@Override
		public InputStream getInputStream() {
			// Returns the same stream on each call.
			return stream;
		}
		
	}
}
