package cn.braverex.ucmap.openGIS.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example and writes a PNG of the map:
 * mvn -B test -Dtest=ExampleRun -Dexample.out=target/example.png -Dexample.google=URL ...
 * Properties (example.*): google ("stub" = the local stand-in tile server), geoserver, arcgis, tdmap (tile URLs), mbtiles, raster (files),
 * vectortiles (URL), geojson, shapefile, dxf (files), scalebar (any value), center
 * ("first,second,scale" as moveTo takes them), size (WxH, default 800x600), wait (ms, default 3000).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		ExampleActivity a = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		long wait = Long.parseLong(ExampleActivity.prop("wait") == null ? "3000" : ExampleActivity.prop("wait"));
		Bitmap b = Bitmap.createBitmap(a.map.getWidth(), a.map.getHeight(), Bitmap.Config.ARGB_8888);
		// Frames drawn while posted work, tile downloads and layer workers finish, in 50 ms steps;
		// drawing is what asks layers for their data.
		for (long t = 0; t <= wait; t += 50) {
			a.map.draw(new Canvas(b));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		a.map.draw(new Canvas(b));
		File out = new File(ExampleActivity.prop("out") == null ? "target/example.png" : ExampleActivity.prop("out"));
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream s = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, s);
		}
		System.out.println("example: wrote " + out.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
		assertTrue(out.length() > 0);
	}
}
