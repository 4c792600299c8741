package cn.braverex.ucmap.openGIS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds raster sources (through AbstractVectorLayer.Job.createSource, which reads the MapSource set in
 * MapSettings) and loads icons from the assets of the Context given to init.
 */
public final class SourceFactory {
	private static Context context;

	private SourceFactory() {}

	public static void init(Context ctx) {
		context = ctx;
	}

	/** the Context given to init (null before), for reading assets */
	static Context getContext() {
		return context;
	}

	public static void fstrhty1fh() {
	}

	public static RasterSource create(String url, int minZoom, int maxZoom) {
		return AbstractVectorLayer.Job.createSource(url, minZoom, maxZoom);
	}

	/** Returns null for formats other than MBTILES and RASTERCACHE. */
	public static RasterSource create(MapFormat format, Context ctx, String path, int minZoom, int maxZoom) {
		return AbstractVectorLayer.Job.createSource(format, ctx, path, minZoom, maxZoom);
	}

	/** The asset file of exactly this name, decoded; null when it is missing or not an image. */
	public static Bitmap getIcon(String name) {
		if (context == null)
			return null;
		try (InputStream in = context.getAssets().open(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
