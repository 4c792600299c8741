/*
 * Provides a map view that adds raster, vector, GeoJSON, location, marker, screen and scale-bar
 * layers to the engine held in mMap, and converts user coordinates into engine coordinates and
 * back. An incoming point goes first through the optional coordinate filter and then through the
 * optional tile scheme; an outgoing point undoes both in reverse order. Zoom values are scaled or
 * offset by the tile scheme's zoom. Much of the configuration lives in static MapSettings and
 * other static fields shared by every view, so the order of the add calls decides which map source
 * is left in effect. Public layer indexes are one above the engine's list positions, and engine
 * position 0 is never reachable by index.
 */
package cn.braverex.ucmap.openGIS;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;

import io.jeo.carto.Carto;
import io.jeo.map.Style;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.jeo.data.mem.MemVector;
import org.jeo.geojson.GeoJSONReader;
import org.jeo.vector.Feature;
import org.jeo.vector.FeatureCursor;
import org.jeo.vector.Schema;
import org.jeo.vector.SchemaBuilder;

/**
 * @class public class UCMapView extends MapViewBase
 * <p>
 * 		地图显示控件,是UCMap提供的核心功能的集合.
 *		说明：
 *      1.UCMapView中的几何坐标均是EPSG:3857坐标。如果由用户自定义的坐标，可先调用<br>
 *			{@link #setCoordinateFilter(UCCoordinateFilter) setCoordinateFilter}方法<br>
 *			设置坐标转换回调，SDK会自动将用户坐标转换到3857坐标下进行运算。<br>
 */
public class UCMapView extends MapViewBase{
	
	/**
	 * @enum public enum Position
	 * <p>
	 * 		屏幕上的停靠位置.
	 */
	public enum Position {
		/**
		 * Nine dock positions. addScreenLayer passes them on. addScaleBar maps only the top and
		 * bottom ones, so CENTER_LEFT, CENTER and CENTER_RIGHT leave the scale bar's style and
		 * anchor on their defaults.
		 */
		TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        CENTER_LEFT, CENTER, CENTER_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }
	
	/**
	 * Set by the first addLocationLayer call and never reset here, not even by deleteLayer, so
	 * every later addLocationLayer call returns null. setLocationPosition dereferences this field,
	 * so an addLocationLayer call must come first.
	 */
	private LocationLayer locationLayer;
	
	/**
	 * 构造一个MapView对象，带参
	 * @param context Context
	 */
	public UCMapView(Context context) {
		// Clears the coordinate filter held in the static MapSettings, so constructing any view
		// drops a filter set earlier for all views. SourceFactory is initialised with this context
		// before fstrhty1fh is called.
		super(context);
		MapSettings.setCoordinateFilter(null);
		SourceFactory.init(context);
		SourceFactory.fstrhty1fh();
	}
	
	/**
	 * 构造一个MapView对象，带参，context和attrs
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public UCMapView(Context context, AttributeSet attrs) {
		// Runs the same static setup, in the same order, as the single-argument constructor; this
		// is the constructor used when the view is inflated from layout XML.
		super(context, attrs);
		MapSettings.setCoordinateFilter(null);
		SourceFactory.init(context);
		SourceFactory.fstrhty1fh();
	}
	
	/**
	 * 设置手势监听
	 * @param gListener GestureDetector.OnGestureListener
	 * @param dListener GestureDetector.OnDoubleTapListener
	 */
	public void setListener(GestureDetector.OnGestureListener gListener, GestureDetector.OnDoubleTapListener dListener)
	{
		mGestureHandler.setListeners(gListener, dListener);
	}

	/**
	 * Writes a static TileConfig field, so the value is shared by every view rather than set per
	 * instance.
	 */
	public static void setTileScale(float ts)
	{
		TileConfig.scale = ts;
	}
	
	/**
	 * Writes the static GeoJsonLayer.useSemaphore flag, which every GeoJsonLayer in every view
	 * shares.
	 */
	public static void setSynchronizedMode(boolean sm)
	{
		GeoJsonLayer.useSemaphore = sm;
	}
	
	/* 设置/获取接口 */

	/**
	 * 创建矢量图层(在线)。<br>
	 * @param serverURL String
	 * @param diffSrs int
	 * @param visible boolean
	 * @return UCVectorTileLayer
	 */
	public UCVectorTileLayer addVectorTileLayer(String serverURL, int diffSrs, boolean visible)
	{
		return new UCVectorTileLayer(mMap, serverURL, diffSrs, visible);
	}

	public UCRasterLayer addTDMapLayer(String source, int minZoom, int maxZoom, String cacherank)
	{
		// MapSettings' source is set to TDMAP before SourceFactory.create runs. For sources
		// containing "_w" it is switched to GEOSERVER only afterwards, so create runs under TDMAP
		// in both cases, and GEOSERVER stays in effect once this call returns.
		MapSettings.setSource(MapSource.TDMAP);
		RasterSource rasterSource = SourceFactory.create(source, minZoom, maxZoom);
		
		if(source.indexOf("_w") != -1) {
			MapSettings.setSource(MapSource.GEOSERVER);
		}
			
		// A null cacherank leaves the source's options untouched; otherwise the options are built
		// from this view's context and the rank.
		if(cacherank != null)
			rasterSource.setOptions(new SourceOptions(this.getContext(),null,cacherank));
		
		UCRasterLayer rl = new UCRasterLayer(mMap, rasterSource);
		rl.setName("TDMap");
		mMap.getLayers().addLayer(rl.get());
		
		return rl;
	}
	
	/**
	 * Forward spherical Mercator from degrees, scaled by MapSettings.HALF. Longitude 180 gives x =
	 * HALF. Latitude 0 gives tan(π/4) = 1 and ln 1 = 0, so y = 0. y grows without bound as
	 * latitude approaches 90.
	 */
	PlanePoint toMercator(double longitude, double latitude) {
		double x = longitude * MapSettings.HALF / 180;
		double y = Math.log(Math.tan((90 + latitude) * Math.PI / 360)) / (Math.PI / 180);
		y = y * MapSettings.HALF / 180;
		return new PlanePoint(x, y);
	}
	
	/**
	 * Adapts an engine tile event to the string form that UCTileListener takes. The event is
	 * recycled right after the callback, so the listener gets only its text and must not rely on
	 * the event object itself.
	 */
	final class TileListenerWrapper implements TileEventListener {
        private UCTileListener listener;
        
        TileListenerWrapper(UCTileListener listener) {
            this.listener = listener;
        }
        
        @Override
        public void onTileEvent(MapEngine map, TileEvent event) {
        	listener.onTileEvent(event.toString());
        	event.recycle();
        }
    }
	
	/**
	 * Maps each user UCTileListener to the wrapper registered with a tile manager, so unbind can
	 * find that same wrapper. Keys are listeners alone, so binding one listener to two layers
	 * keeps only the last wrapper here, and Hashtable rejects a null listener.
	 */
	private Hashtable tileListeners = new Hashtable();
	
	/**
	 * Removes the stored wrapper from the given layer's tile manager and drops it from the table.
	 * A listener that was never bound does nothing. If the wrapper was bound to a different layer,
	 * it stays in that layer's list but is still dropped from the table.
	 */
	public void unbindTileListener(UCRasterLayer rasterLayer, UCTileListener listener) {
		TileListenerWrapper tileListener = null;
		tileListener  = (TileListenerWrapper)tileListeners.get(listener);
		if(tileListener != null) {
			TileRasterLayer layer = (TileRasterLayer)rasterLayer.get();
			layer.getTileManager().listeners.remove(tileListener);
			tileListeners.remove(listener);
		}
	}
	
	/**
	 * rasterLayer must wrap a TileRasterLayer or the cast fails. Binding the same listener twice
	 * adds two wrappers to the manager while the table keeps only the second, so one unbind leaves
	 * the first registered.
	 */
	public void bindTileListener(UCRasterLayer rasterLayer, UCTileListener listener) {
		TileRasterLayer layer = (TileRasterLayer)rasterLayer.get();
		TileListenerWrapper tileListener = new TileListenerWrapper(listener);
		tileListeners.put(listener, tileListener);
		layer.getTileManager().listeners.add( tileListener);
	}
	
	public int download(UCRasterLayer rasterLayer, double minX, double minY, double maxX, double maxY, int minZoom, int maxZoom) {
       // If projectionType is neither 0 nor 1, all four bounds stay 0 and the loop requests only
       // tile (0, 0) at each level.
       int minTileX = 0, maxTileX = 0, minTileY = 0, maxTileY = 0;
        // x min, y max;
        if(MapSettings.projectionType == 0){ // EPSG:3857
            // Tile indexes are computed at maxZoom, where one tile spans the constant divided by
            // 2^maxZoom. Rows count down from the top, so the corner (minX, maxY) gives the
            // minimum row and (maxX, minY) the maximum.
            double tileWidth = 40075016.6855784 / (1 << maxZoom);
            PlanePoint p1 = toMercator(minX, maxY);
            minTileX =  (int)((p1.getX() + MapSettings.HALF) / tileWidth);
            minTileY =  (int)((MapSettings.HALF - p1.getY()) / tileWidth);
            
            PlanePoint p2 = toMercator(maxX, minY);
            maxTileX =  (int)((p2.getX() + MapSettings.HALF) / tileWidth);
            maxTileY =  (int)((MapSettings.HALF - p2.getY()) / tileWidth);
        } else if(MapSettings.projectionType == 1) { // EPSG:4326
            // Example: maxZoom 2 gives tileWidth 90. minX 100 gives (100 + 180) / 90 = 3.11,
            // truncated to column 3. maxY 45 gives (90 - 45) / 90 = 0.5, which is row 0.
            double tileWidth = 360.0 / (1 << maxZoom);
            minTileX = (int)((minX + 180) / tileWidth);
            minTileY = (int)((90 - maxY) / tileWidth);
            
            maxTileX = (int)((maxX + 180) / tileWidth);
            maxTileY = (int)((90 - minY) / tileWidth);
        }
		
		TileRasterLayer layer = (TileRasterLayer)rasterLayer.get();
		// Auto-fetch is switched off and the tile manager cleared before queuing, so only the
		// requested tiles are pending. autoFetch is not switched back on here.
		layer.getTileManager().autoFetch = false;
		layer.getTileManager().clear();
		
		int count = 0;
		// Walks from maxZoom down to minZoom. Halving the bounds after each level maps the range
		// onto the parent tiles; for example, columns 5..7 become 2..3. If minZoom is above
		// maxZoom, nothing runs and 0 is returned.
		for(int level = maxZoom; level >= minZoom; level--) {
			for(int x = minTileX; x <= maxTileX; x++)
				for(int y = minTileY ; y <= maxTileY; y++) {
					layer.getTileManager().request(x , y, level);
					count ++;
				}
			minTileX /= 2;
			minTileY /= 2;	
			maxTileX /= 2;
			maxTileY /= 2;
		}
		// count is the number of tiles queued across all levels; with none queued, the manager is
		// not flushed and the layer is not refreshed.
		if(count == 0)
			return count;
		
		layer.getTileManager().flush();
		layer.refresh();
		
		return count;
	}
	
	/**
	 * Same steps as addTDMapLayer, with GEOSERVER set before creation and left in effect
	 * afterwards.
	 */
	public UCRasterLayer addGeoserverLayer(String source, int minZoom, int maxZoom, String cacherank)
	{
		MapSettings.setSource(MapSource.GEOSERVER);
		RasterSource rasterSource = SourceFactory.create(source, minZoom, maxZoom);
		if(cacherank != null)
			rasterSource.setOptions(new SourceOptions(this.getContext(),null,cacherank));
		
		UCRasterLayer rl = new UCRasterLayer(mMap, rasterSource);
		rl.setName("Geoserver");
		mMap.getLayers().addLayer(rl.get());
		
		return rl;
	}
	
	public UCRasterLayer addWMTSLayer(String source, int minZoom, int maxZoom, String cacherank)
	{
		// Chooses by substring. Only the all-uppercase or all-lowercase spelling of each code
		// matches, and 900913 wins when both codes appear. Without either code, the method returns
		// null and changes no settings.
		int sourceType = 0;// 0: unsupported, 1: geoserver,  2: tianditu
		if((source.indexOf("EPSG:900913")!=-1) || (source.indexOf("epsg:900913")!=-1)) {
			sourceType = 1;
		} else if((source.indexOf("EPSG:4326")!=-1) || (source.indexOf("epsg:4326")!=-1))	{
			sourceType = 2;
		}
		if(sourceType == 0)
			return null;
		
		// GOOGLEMAP is in effect while SourceFactory.create runs. The switch below then leaves
		// GEOSERVER or TDMAP set for later code.
		MapSettings.setSource(MapSource.GOOGLEMAP);
		
		RasterSource rasterSource = null;
		
		rasterSource = SourceFactory.create(source, minZoom, maxZoom);
		switch(sourceType) {
		case 1:
            MapSettings.setSource(MapSource.GEOSERVER);
			break;
		case 2:
		default:
			MapSettings.setSource(MapSource.TDMAP);
			rasterSource.setProviderType(1);
			break;
		}
		if(cacherank != null)
			rasterSource.setOptions(new SourceOptions(this.getContext(),null,cacherank));
		
		UCRasterLayer rl = new UCRasterLayer(mMap, rasterSource);
		rl.setName("WMTS");
		mMap.getLayers().addLayer(rl.get());
		
		return rl;
	}
	
	public UCRasterLayer addArcgisServerLayer(String source, int minZoom, int maxZoom, String cacherank)
	{
		// ARCGISSERVER is set globally before creation and stays in effect after this call.
		MapSettings.setSource(MapSource.ARCGISSERVER);
		
		RasterSource rasterSource = null;
		
		rasterSource = SourceFactory.create(source, minZoom, maxZoom);
		if(cacherank != null)
			rasterSource.setOptions(new SourceOptions(this.getContext(),null,cacherank));
		UCRasterLayer rl = new UCRasterLayer(mMap, rasterSource);
		rl.setName("ArcgisServer");
		mMap.getLayers().addLayer(rl.get());
		
		return rl;
	}
	
	public UCRasterLayer addGoogleMapLayer(String source, int minZoom, int maxZoom, String cacherank)
	{
		MapSettings.setSource(MapSource.GOOGLEMAP);
		
		RasterSource rasterSource = null;
		rasterSource = SourceFactory.create(source, minZoom, maxZoom);
		if(cacherank != null)
			rasterSource.setOptions(new SourceOptions(this.getContext(),null,cacherank));
		
		UCRasterLayer rl = new UCRasterLayer(mMap, rasterSource);
		rl.setName("GoogleMap");
		mMap.getLayers().addLayer(rl.get());
		
		return rl;
	}
	
	public void resetGoogleMapLayer(UCRasterLayer rasterLayer, String source, int minZoom, int maxZoom, String cacherank)
	{
		int splitPortion = source.indexOf("?");
		
		if(splitPortion == -1)
		{
			splitPortion = source.lastIndexOf("/", source.indexOf("="));
		}
		
		TileRasterLayer layer = (TileRasterLayer)rasterLayer.get();
		// Cached tiles from the old URL are cleared before the URL changes. The layer keeps its
		// place in the list, and MapSettings' source is left as it was.
		layer.tileSource.clear();
		((RasterSource)layer.source).setUrl(source.substring(0, splitPortion), source.substring(splitPortion), minZoom, maxZoom);
		
		if(cacherank != null)
			((RasterSource)layer.source).setOptions(new SourceOptions(this.getContext(),null,cacherank));
	}
	
	public UCRasterLayer addMbtiesLayer(String source, int minZoom, int maxZoom)
	{
		MapSettings.setSource(MapSource.TDMAP);
		
		RasterSource rasterSource = null;
		// Reads tiles from a local MBTiles file. The cast assumes the factory's tileSource is an
		// MbtilesSource, and its envelope is handed to the layer as its extent.
		rasterSource = SourceFactory.create(MapFormat.MBTILES, getContext(), source, minZoom, maxZoom);
		
		MbtilesSource ms =  (MbtilesSource) rasterSource.tileSource;
		Envelope ev = ms.getEnvelope();
		
		UCRasterLayer rl = new UCRasterLayer(mMap, rasterSource, ev);
		rl.setName("Mbtiles");
		mMap.getLayers().addLayer(rl.get());
		
		return rl;
	}
	

	
	public UCRasterLayer addRasterLayer(String source, int minZoom, int maxZoom)
	{
		MapSettings.setSource(MapSource.TDMAP);
		
		// Treats source as a directory and appends the separator if it is missing, so "/sd/map"
		// and "/sd/map/" both become "/sd/map/cache1.dat".
		if(!source.endsWith(File.separator))
			source += File.separator;
		source += "cache1.dat";
		RasterSource rasterSource = SourceFactory.create(MapFormat.RASTERCACHE, getContext(), source, minZoom, maxZoom);
		
		UCRasterLayer rl = new UCRasterLayer(mMap, rasterSource);
		rl.setName("UCMapRaster");
		mMap.getLayers().addLayer(rl.get());
		
		return rl;
	}
	
	/**
	 * Returns at once: parsing and adding the layer run later in a Runnable posted to mMap, so no
	 * layer handle is returned and failures are only printed. The stream is closed in finally
	 * whether or not parsing succeeds, so the caller must not close or reuse it.
	 */
	public void addGeojsonLayer(final InputStream input, final String encoding, final int bufferSize, 
			final int lineWidth, final String lineColor, final String fillColor) {
		mMap.post(new Runnable() {
			@Override
			public void run() {
				GeoJSONReader reader = new GeoJSONReader();
				try {
					// The schema is named "feature"; the "#feature" selector in the Carto style
					// matches that name, and the adapter is named after it.
					Schema schema = new SchemaBuilder("feature").schema();
					MemVector featureSource = new MemVector(schema);

					FeatureCursor cursor = reader.features(new InputStreamReader(input, encoding));
					for (Feature f : cursor ){
						featureSource.add(f);
					}
					
					// Widths and colors are inserted verbatim into the CartoCSS text, so lineColor
					// and fillColor must be valid Carto values. A parse failure lands in the
					// catch, and no layer is added.
					Style style =Carto.parse(
						"#feature {" +
						"  line-width: "+lineWidth+";" +
						"  line-color: "+lineColor+";" +
						"  polygon-fill: "+fillColor+";" +
						"  buffer-size: "+bufferSize+";  " +
						"}"
					);

					GeoJsonLayer layer = new GeoJsonLayer(mMap,featureSource, style, null);
					LayerAdapter layerHandle = new LayerAdapter(layer);
					layerHandle.setName(schema.name());
					layer.setIdField("id");
					mMap.getLayers().addLayer(layer);
					// Runs after the add so the new layer takes part in the flag pass, and is
					// followed by refresh() to redraw.
					updateLayerFlags();
					refresh();
				}catch( Exception e){
					e.printStackTrace();
				}finally{
					try { input.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
		});
	}
	
	public void addGeojsonLayer(String jsonFile, String encoding, final int bufferSize, 
		final int lineWidth, final String lineColor, final String fillColor)
	{
		try {
			// The file is opened on the calling thread, so a missing file is printed here and
			// nothing is posted. Once the file is open, the posted task owns the stream and closes
			// it.
			addGeojsonLayer(new FileInputStream(jsonFile), encoding, bufferSize, lineWidth, lineColor, fillColor);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Allows one location layer per view. It starts hidden and becomes visible on the first
	 * setLocationPosition call.
	 */
	public UCLayer addLocationLayer() {
		if(locationLayer != null)
			return null;
		
		locationLayer = new LocationLayer(mMap);
		LayerAdapter locationLayerHandle = new LayerAdapter(locationLayer);
		locationLayerHandle.setName("Location");
		
		locationLayer.marker.setIcon(SourceFactory.getIcon("olcto__eesarnvir1e"));
		locationLayer.setVisible(false);
		mMap.getLayers().addLayer(locationLayer);
		return locationLayerHandle;
	}
	
	/**
	 * Also colors the location marker. If a location layer already exists, it returns null without
	 * applying the color.
	 */
	public UCLayer addLocationLayer(int color) {
		if(locationLayer != null)
			return null;
		
		locationLayer = new LocationLayer(mMap);
		LayerAdapter locationLayerHandle = new LayerAdapter(locationLayer);
		locationLayerHandle.setName("Location");
		
		locationLayer.marker.setIcon(SourceFactory.getIcon("olcto__eesarnvir1e"));
		((LocationMarker)locationLayer.locationMarker).setColor(color);
		locationLayer.setVisible(false);
		mMap.getLayers().addLayer(locationLayer);
		
		return locationLayerHandle;
	}
	
	/**
	 * Coordinates go through the filter and then the tile scheme, in the same order as moveTo. The
	 * layer is then shown and given (y, x), the engine's order.
	 */
	public void setLocationPosition(double x, double y, double accuracy) {
		
		if(MapSettings.coordinateFilter != null) {
			double[] xy = MapSettings.coordinateFilter.to(x, y);
			x = xy[0];
			y = xy[1];
		}
		
		if(MapSettings.tileScheme != null) {
			x = MapSettings.tileScheme.toColumn(x);
			y = MapSettings.tileScheme.toRow(y);
		}
		
		locationLayer.setVisible(true);
		locationLayer.setPosition(y, x, accuracy);
	}
	
	/**
	 * Engine position 0 is never reachable by index, so the public count is one less than the list
	 * size, and public index i is engine position i + 1.
	 */
	public int getLayerCount() {
		return mMap.getLayers().size() - 1;
	}

	
	/**
	 * Returns null for an out-of-range index and for an engine layer without an owner; any other
	 * owner is cast to UCLayer.
	 */
	public UCLayer getLayer(int index) {
		if((index < 0) ||(index + 1 >= mMap.getLayers().size()))
			return null;
		
		Object owner = mMap.getLayers().get(index + 1).owner;
		if(owner != null)
			return (UCLayer)owner;
		
		return null;
	}
	
	/**
	 * Unlike the feature and screen layer adds, the vector and marker layer adds do not rerun
	 * updateLayerFlags.
	 */
	public UCVectorLayer addVectorLayer(){
		UCVectorLayer nvl = new UCVectorLayer(mMap);
		mMap.getLayers().addLayer(nvl.get());
		return nvl;
	}
	
	
	public UCMarkerLayer addMarkerLayer(UCMarkerLayerListener listener) {
		UCMarkerLayer nml = new UCMarkerLayer(mMap, listener);
		mMap.getLayers().addLayer(nml.get());
		return nml;
	}
	
	public UCMarkerLayer addMarkerLayer(UCMarkerLayerListener listener, int size, int color) {
		UCMarkerLayer nml = new UCMarkerLayer(mMap, listener, size, color);
		mMap.getLayers().addLayer(nml.get());
		return nml;
	}
	
	
	public UCFeatureLayer addFeatureLayer(UCFeatureLayerListener listener){
		UCFeatureLayer nfl = new UCFeatureLayer(mMap, listener);
		mMap.getLayers().addLayer(nfl.get());
		updateLayerFlags();
		return nfl;
	}
	
	/**
	 * 创建屏幕图层。<br>
	 * @param icon Bitmap
	 * @param x float
	 * @param y float
	 * @param listener UCScreenLayerListener
	 * @return UCScreenLayer
	 */
	public UCScreenLayer addScreenLayer(Bitmap icon, float x, float y, UCScreenLayerListener listener) {
		UCScreenLayer sl = new UCScreenLayer(mMap, icon, x, y, listener);
		mMap.getLayers().addLayer(sl.get());
		updateLayerFlags();
		return sl;
	}
	
	public UCScreenLayer addScreenLayer(Bitmap icon, Position position, float offsetX, float offsetY, UCScreenLayerListener listener) {
		UCScreenLayer sl = new UCScreenLayer(mMap, icon, position, offsetX, offsetY, listener);
		mMap.getLayers().addLayer(sl.get());
		updateLayerFlags();
		return sl;
	}
	
	public UCLayer addScaleBar() {
		return addScaleBar( Position.BOTTOM_LEFT);
	}
	
	public UCLayer addScaleBar(Position position) {
		// Builds a single metric bar in the default color; position changes only the alignment and
		// anchor. TOP_LEFT shares TOP_CENTER's placement.
		ScaleBarStyle style = new ScaleBarStyle(mMap);
		style.setMode(ScaleBarStyle.Mode.SINGLE);
		style.setUnit(ScaleUnit.METRIC);
		style.setColor(ScaleColor.DEFAULT);
		
		ScaleBarLayer layer = new ScaleBarLayer(mMap, style);
		LayerAdapter layerHandle = new LayerAdapter(layer);
		layerHandle.setName("ScaleBar");
		
		ScaleBarAnchor anchor = layer.getAnchor();
		
		switch(position) {
		case BOTTOM_LEFT:
			style.setAlign(ScaleAlign.BOTTOM_LEFT);
			anchor.setAnchor(RenderFrame.Anchor.BOTTOM_LEFT);
			break;
		case BOTTOM_RIGHT:
			style.setAlign(ScaleAlign.BOTTOM_RIGHT);
			anchor.setAnchor(RenderFrame.Anchor.BOTTOM_RIGHT);
			break;
		case BOTTOM_CENTER:
			style.setAlign(ScaleAlign.BOTTOM_CENTER);
			anchor.setAnchor(RenderFrame.Anchor.BOTTOM_CENTER);
			break;
		case TOP_LEFT:
		case TOP_CENTER:	
			style.setAlign(ScaleAlign.TOP_CENTER);
			anchor.setAnchor(RenderFrame.Anchor.TOP_CENTER);
			break;	
		case TOP_RIGHT:
			style.setAlign(ScaleAlign.TOP_RIGHT);
			anchor.setAnchor(RenderFrame.Anchor.TOP_RIGHT);
			break;		
		default:
			break;
		}
		
		// Offsets the bar by 5 density-independent pixels converted to screen pixels along x only;
		// at density 2.0 that is 10 px.
		anchor.setOffset(5 * getResources().getDisplayMetrics().density, 0);
		
		mMap.getLayers().addLayer(layer);

		return layerHandle;
	}
	
	/**
	 * Uses the same index + 1 mapping and bounds check as getLayer. A tile layer has its tile
	 * source cleared before removal.
	 */
	public void deleteLayer(int index) {
		if((index < 0) ||(index + 1 >= mMap.getLayers().size()))
			return;
		
		if(mMap.getLayers().get(index + 1) instanceof GeoJsonLayer) {
			mMap.getLayers().get(index + 1);
		}
		
		if(mMap.getLayers().get(index + 1) instanceof TileLayerBase) {
			TileLayerBase mapLayer =  (TileLayerBase)mMap.getLayers().get(index + 1);
			if(mapLayer.tileSource != null)
				mapLayer.tileSource.clear();
		}
		
		mMap.getLayers().removeLayer(index + 1);
		updateLayerFlags();
	}
	
	/**
	 * 删除图层。<br>
	 * @param layer UCLayer
	 */
	public void deleteLayer(UCLayer layer) {
		if(layer == null)
			return;
		
		if(layer.get() instanceof TileLayerBase) {
			TileLayerBase mapLayer =  (TileLayerBase)layer.get();
			if(mapLayer.tileSource != null)
				mapLayer.tileSource.clear();
		}
		mMap.getLayers().remove(layer.get());
		updateLayerFlags();
	}

	
	/**
	 * Shifts the layers between the two positions by one and places the moved layer in the gap.
	 * Moving from 3 to 1 works on engine slots 4 down to 2: slot 4 takes slot 3, slot 3 takes slot
	 * 2, then slot 2 gets the layer. Moving from 1 to 3 shifts slots 3 and 4 into 2 and 3 and puts
	 * the layer in 4.
	 */
	public void moveLayer(int fromIndex, int toIndex) {
		if(fromIndex == toIndex)
			return;
		
		if((fromIndex < 0) ||(fromIndex + 1 >= mMap.getLayers().size()))
			return;
		
		if((toIndex < 0) ||(toIndex + 1 >= mMap.getLayers().size()))
			return;
		
		MapLayer mapLayer =  mMap.getLayers().get(fromIndex + 1);
		
		if(fromIndex + 1 > toIndex + 1) {
			for(int i = fromIndex + 1;i > toIndex + 1; i--) {
				mMap.getLayers().set(i, mMap.getLayers().get(i - 1));
			}
		
			mMap.getLayers().set(toIndex + 1, mapLayer);
		}
		else if(fromIndex + 1 < toIndex + 1) {
			System.out.println(mMap.getLayers());
			for(int i = fromIndex + 1;i < toIndex + 1; i++) {
				mMap.getLayers().set(i, mMap.getLayers().get(i + 1));
			}
		
			mMap.getLayers().set(toIndex + 1, mapLayer);
		}
		
		updateLayerFlags();
	}
	
	/**
	 * 移动图层
	 * @param layer UCLayer 所要移动的图层对象
	 * @param index int 所要移到的位置
	 */
	public void moveLayer(UCLayer layer, int index) {
		if(layer == null)
			return;
		
		if((index < 0) ||(index + 1 >= mMap.getLayers().size()))
			return;
		
		// fromIndex comes from indexOf and is already an engine position, so only the target index
		// gets the + 1. The layer must be in the list.
		MapLayer mapLayer =  (MapLayer)layer.get();
		int fromIndex =  mMap.getLayers().indexOf(mapLayer);
		
		if(fromIndex > index + 1) {
			for(int i = fromIndex;i > index + 1; i--) {
				mMap.getLayers().set(i, mMap.getLayers().get(i - 1));
			}
		
			mMap.getLayers().set(index + 1, mapLayer);
		}
		else if(fromIndex < index + 1) {
			System.out.println(mMap.getLayers());
			for(int i = fromIndex;i < index + 1; i++) {
				mMap.getLayers().set(i, mMap.getLayers().get(i + 1));
			}
		
			mMap.getLayers().set(index + 1, mapLayer);
		}
		
		updateLayerFlags();
	}
	
	
	public void setLayerVisible(int index, boolean visible){
		if((index < 0) ||(index + 1 >= mMap.getLayers().size()))
			return;
		mMap.getLayers().get(index + 1).setVisible(visible);	
		updateLayerFlags();
	}
	
	/**
	 * 设置图层是否可见
	 * @param layer UCLayer
	 * @param visible boolean
	 */
	public void setLayerVisible(UCLayer layer, boolean visible){
		if(layer == null)
			return;
		
		MapLayer mapLayer =  (MapLayer)layer.get();
		mapLayer.setVisible(visible);
		updateLayerFlags();
	}
	
	
	/**
	 * Returns false for an out-of-range index, the same result as for a hidden layer.
	 */
	public boolean getLayerVisible(int index){
		if((index < 0) ||(index + 1 >= mMap.getLayers().size()))
			return false;
		return mMap.getLayers().get(index + 1).isVisible();
	}
	
	/**
	 * 获取图层是否可见
	 * @param layer UCLayer
	 * @return boolean
	 */
	public boolean getLayerVisible(UCLayer layer){
		// Unlike the setter, this has no null check, so a null layer throws here.
		MapLayer mapLayer =  (MapLayer)layer.get();
		return mapLayer.isVisible();
	}
	
	
	/**
	 * The first argument is the filter's first input and becomes the engine's second coordinate. A
	 * tile scheme scales the zoom by a power of two; for example, scheme zoom 2 turns 3.0 into
	 * 12.0.
	 */
	public void moveTo(double latitude, double longitude, double zoom) {
		if(MapSettings.coordinateFilter != null)
		{
			double[] xy = MapSettings.coordinateFilter.to(latitude, longitude);
			latitude = xy[0];
			longitude = xy[1];
		}
		
		if(MapSettings.tileScheme != null) {
			latitude = MapSettings.tileScheme.toColumn(latitude);
			longitude = MapSettings.tileScheme.toRow(longitude);
		
			zoom *= (1 << MapSettings.tileScheme.getZoom());
		}
		
		 mMap.moveTo(longitude, latitude, zoom);
	}
	
	/**
	 * Same conversions as the three-argument moveTo, with angle and tilt set on a new MapState.
	 */
	public void moveTo(double latitude, double longitude, double zoom, float angle, float tilt) {
		if(MapSettings.coordinateFilter != null)
		{
			double[] xy = MapSettings.coordinateFilter.to(latitude, longitude);
			latitude = xy[0];
			longitude = xy[1];
		}
		
		if(MapSettings.tileScheme != null) {
			latitude = MapSettings.tileScheme.toColumn(latitude);
			longitude = MapSettings.tileScheme.toRow(longitude);
		
			zoom *= (1 << MapSettings.tileScheme.getZoom());
		}
		MapState state = new MapState(longitude, latitude, zoom);
		state.setAngle(angle);
		state.setTilt(tilt);
		
		mMap.moveTo(state);
	}
	
	/**
	 * Treats the double as a scale, multiplied by 2^(scheme zoom), and keeps the current centre.
	 */
	public void zoomTo(double zoom) {
		if(MapSettings.tileScheme != null) {
			zoom *= (1 << MapSettings.tileScheme.getZoom());
		}
		MapState mapState = mMap.getState();
		 mMap.moveTo(mapState.getX(), mapState.getY(), zoom);
	}
	
	/**
	 * Treats the int as a level, so the scheme zoom is added rather than multiplied: with scheme
	 * zoom 2, level 3 becomes 5. setZoom is applied to the state returned by getState, which is
	 * then passed to moveTo.
	 */
	public void zoomTo(int zoom) {
		if(MapSettings.tileScheme != null) {
			zoom += MapSettings.tileScheme.getZoom();
		}
		MapState mapState = mMap.getState();
		mapState.setZoom(zoom);
		 mMap.moveTo(mapState);
	}
	
	/**
	 * 获取当前地图中心点
	 * @return Point
	 */
	public Point getPosition() {
		// Undoes the input path in reverse, tile scheme first and then the filter, and swaps the
		// engine's (x, y) back into (y, x) order for the result.
		MapState mapState = mMap.getState();
		if(MapSettings.tileScheme != null) {
			double x = MapSettings.tileScheme.fromColumn(mapState.getY());
			double y = MapSettings.tileScheme.fromRow(mapState.getX());
			
			if(MapSettings.coordinateFilter != null) {
				double[] xy = MapSettings.coordinateFilter.from(x, y);
				x = xy[0];
				y = xy[1];
			}
			return GeometryFactories.factory.createPoint(new Coordinate(x, y));
		} else if (MapSettings.coordinateFilter != null) {
			double[] xy = MapSettings.coordinateFilter.from(mapState.getY(), mapState.getX());
			return GeometryFactories.factory.createPoint(new Coordinate(xy[0], xy[1]));
		}
		return GeometryFactories.factory.createPoint(new Coordinate(mapState.getY(), mapState.getX()));
	}
	
	/**
	 * Maps a negative angle into the positive range by adding 360, so -30 becomes 330.
	 */
	public float getAngle() {
		MapState mapState = mMap.getState();
		if(mapState.angle < 0)
			return mapState.angle  + 360;
		return mapState.angle ;
	}
	
	/**
	 * Inverse of the zoom scaling in moveTo: with scheme zoom 2, an engine scale of 12 gives 3.
	 */
	public double getScale() {
		MapState mapState = mMap.getState();
		
		if(MapSettings.tileScheme != null) {
			return mapState.getScale() / (1 << MapSettings.tileScheme.getZoom());
		}
		
		return mapState.getScale();
	}
	
	public double getZoomScale() {
		return getScale();
	}
	
	/**
	 * Inverse of zoomTo(int): with scheme zoom 2, engine level 5 gives 3.
	 */
	public int getZoomLevel() {
		MapState mapState = mMap.getState();
		if(MapSettings.tileScheme != null) {
			return mapState.getLevel() - MapSettings.tileScheme.getZoom();
		}
		return mapState.getLevel();
	}

	
	
	/**
	 * Applies the same conversions as moveTo, but the animator reaches the target over duration
	 * instead of jumping to it.
	 */
	public void animateTo(long duration, double latitude, double longitude, double zoom) {
		if(MapSettings.coordinateFilter != null)
		{
			double[] xy = MapSettings.coordinateFilter.to(latitude, longitude);
			latitude = xy[0];
			longitude = xy[1];
		}
		
		if(MapSettings.tileScheme != null) {
			latitude = MapSettings.tileScheme.toColumn(latitude);
			longitude = MapSettings.tileScheme.toRow(longitude);
		
			zoom *= (1 << MapSettings.tileScheme.getZoom());
		}
		
		MapState state = new MapState(longitude, latitude, zoom);
		mMap.getAnimator().animate(duration ,state);
	}
	
	public void animateTo(long duration, double latitude, double longitude, double zoom, float angle, float tilt) {
		if(MapSettings.coordinateFilter != null)
		{
			double[] xy = MapSettings.coordinateFilter.to(latitude, longitude);
			latitude = xy[0];
			longitude = xy[1];
		}
		
		if(MapSettings.tileScheme != null) {
			latitude = MapSettings.tileScheme.toColumn(latitude);
			longitude = MapSettings.tileScheme.toRow(longitude);
		
			zoom *= (1 << MapSettings.tileScheme.getZoom());
		}
		MapState state = new MapState(longitude, latitude, zoom);
		state.setAngle(angle);
		state.setTilt(tilt);
		
		mMap.getAnimator().animate(duration ,state);
		
	}
	
	/**
	 *  获取屏幕点对应的空间点
	 * @param x float
	 * @param y float
	 * @return Point
	 */
	public Point toMapPoint(float x, float y){
		// Converts an engine pixel to a map point through the same reverse path as getPosition.
		MapPixel pixel = mMap.getPixels().toMap(x, y);;
		
		if(MapSettings.tileScheme != null) {
			double px = MapSettings.tileScheme.fromColumn(pixel.getY());
			double py = MapSettings.tileScheme.fromRow(pixel.getX());
			
			if(MapSettings.coordinateFilter != null) {
				double[] xy = MapSettings.coordinateFilter.from(px, py);
				px = xy[0];
				py = xy[1];
			}
			
			return GeometryFactories.factory.createPoint(new Coordinate(px, py));
		} else if (MapSettings.coordinateFilter != null) {
			double[] xy = MapSettings.coordinateFilter.from(pixel.getY(), pixel.getX());
			return GeometryFactories.factory.createPoint(new Coordinate(xy[0], xy[1]));
		}
		
		return GeometryFactories.factory.createPoint(new Coordinate(pixel.getY(), pixel.getX()));
	}
	
	/**
	 * 获取空间点对应的屏幕点
	 * @param x double
	 * @param y double
	 * @return Point
	 */
	public Point fromMapPoint(double x, double y){
		// Converts forward through the filter and the tile scheme, then through
		// MapSettings.toPixelX/Y, before the engine maps the point to the screen. Unlike the other
		// conversions, x and y are not swapped here.
		if(MapSettings.coordinateFilter != null)
		{
			double[] xy = MapSettings.coordinateFilter.to(x, y);
			x = xy[0];
			y = xy[1];
		}
		
		if(MapSettings.tileScheme != null) {
			x = MapSettings.tileScheme.toColumn(x);
			y = MapSettings.tileScheme.toRow(y);
		}
		
		x = MapSettings.toPixelX(x);
		y = MapSettings.toPixelY(y);
		
		PlanePoint pixel = new PlanePoint();
		mMap.getPixels().fromMap(x, y, false, pixel);
		return  GeometryFactories.factory.createPoint(new Coordinate(pixel.x, pixel.y));
	}

	/**
	 * Sets a static color in MapBackground shared by every view. It does not call the superclass
	 * method.
	 */
	public void setBackgroundColor(int color){
		MapBackground.setColor(color);
	}

	
	/**
	 * 设置坐标转换回调，SDK会将所属坐标系的坐标自动转换到3857坐标系中进行运算。<br>
	 * @param filter UCCoordinateFilter
	 */
	public void setCoordinateFilter(UCCoordinateFilter filter){
		MapSettings.setCoordinateFilter(filter);
	}

	public UCCoordinateFilter getCoordinateFilter() {
		return MapSettings.getCoordinateFilter();
	}
	
	/**
	 * Scales the bound by 2^(scheme zoom) like other zoom values and writes it straight into the
	 * pixel settings.
	 */
	public void setMinScale(double minScale)
	{
		if(MapSettings.tileScheme != null) {
			minScale *= (1 << MapSettings.tileScheme.getZoom());
		}
		mMap.getPixels().minScale = minScale;
	}
	
	public void setMaxScale(double maxScale)
	{
		if(MapSettings.tileScheme != null) {
			maxScale *= (1 << MapSettings.tileScheme.getZoom());
		}
		mMap.getPixels().maxScale = maxScale;
	}
	
	public UCFeatureLayer getMaskLayer() {
		return mMap.maskLayer;
	}
	
	/**
	 * Each setter and getter pair turns on or queries one gesture in the engine's gesture
	 * settings.
	 */
	public void rotation(boolean enable) {
		mMap.getGestures().setRotation(enable);
	}
	
	public boolean rotation() {
		return mMap.getGestures().isRotation();
	}
	
	public void tilt(boolean enable) {
		mMap.getGestures().setTilt(enable);
	}
	
	public boolean tilt() {
		return mMap.getGestures().isTilt();
	}
	
	public void move(boolean enable) {
		mMap.getGestures().setMove(enable);
	}
	
	public boolean move() {
		return mMap.getGestures().isMove();
	}
	
	/**
	 * Does nothing while an animation runs. Otherwise it nudges zoom by 1e-13, a change too small
	 * to see, and passes the state back through moveTo at effectively the same place.
	 */
	public void refresh() {
		if(mMap.getAnimator().isRunning())
			return;
		
		MapState state = mMap.getState();
		state.zoom += 0.0000000000001;
		mMap.moveTo(state);
	}
	
	/**
	 * Animates to the extent with zero duration.
	 */
	public void refresh(Envelope extent) {
		refresh(0,extent);
	}
	
	/**
	 * Adapts engine map-change callbacks to UCMapViewListener, dropping the engine and state
	 * arguments.
	 */
	final class MapViewListenerWrapper implements MapChangeListener {
        private UCMapViewListener listener;
        
        MapViewListenerWrapper(UCMapViewListener listener) {
            this.listener = listener;
        }
        
        @Override
        public void onMapChanged(MapEngine engine, MapState state) {
        	listener.onMapViewEvent();
        }
    }
	
	/**
	 * Follows the same keying rules as tileListeners. A second bind of the same listener leaves
	 * both wrappers registered but only the second in the table, and Hashtable rejects a null
	 * listener.
	 */
	private Hashtable mapViewListeners = new Hashtable();
	public void bind(UCMapViewListener listener){
		MapViewListenerWrapper mapViewListener = new MapViewListenerWrapper(listener);
		mapViewListeners.put(listener, mapViewListener);
		mMap.mapListeners.add( mapViewListener);
	}
	
	public void unbind(UCMapViewListener listener){
		MapViewListenerWrapper mapViewListener = null;
		mapViewListener  = (MapViewListenerWrapper)mapViewListeners.get(listener);
		if(mapViewListener != null) {
			mMap.mapListeners.remove(mapViewListener);
			mapViewListeners.remove(listener);
		}
	}
	
	
	/**
	 * Modifies the caller's Envelope in place: both corners go through the filter and then the
	 * tile scheme, and init re-sorts each axis into min and max. MapBounds then takes (y, x)
	 * order, matching the swap in moveTo.
	 */
	public void refresh(long duration, Envelope extent) {
		if(MapSettings.coordinateFilter != null)
		{
			double[] xy = MapSettings.coordinateFilter.to(extent.getMinX(), extent.getMinY());
			double minx = xy[0];
			double miny = xy[1];
			xy = MapSettings.coordinateFilter.to(extent.getMaxX(), extent.getMaxY());
			double maxx = xy[0];
			double maxy = xy[1];
			extent.init(minx, maxx, miny, maxy);
		}
		
		if(MapSettings.tileScheme != null) {
			double minx = MapSettings.tileScheme.toColumn(extent.getMinX());
			double miny = MapSettings.tileScheme.toRow(extent.getMinY());
			double maxx = MapSettings.tileScheme.toColumn(extent.getMaxX());
			double maxy = MapSettings.tileScheme.toRow(extent.getMaxY());
			extent.init(minx, maxx, miny, maxy);
		}
		mMap.getAnimator().animate(duration, new MapBounds(extent.getMinY(), extent.getMinX(), 
				extent.getMaxY(), extent.getMaxX()));
	}
	
	public String getVersion(){
		return "2.8.0";
	}

	public static native String getCertID(Context context);
	static { cn.braverex.ucmap.stubs.CertIdLibrary.load(); } // the native library behind getCertID
	
	/**
	 * Marks the topmost visible GeoJsonLayer (highest index) as primary and every other visible
	 * one as not. Hidden GeoJsonLayers keep whatever flag they had, and engine index 0 is never
	 * scanned. The add, delete, move and visibility methods here rerun it after changing the list.
	 */
	void updateLayerFlags() {
		boolean find = false;
		MapLayer layer;
		for(int i = mMap.getLayers().size()-1; i > 0;i--) {
			layer = mMap.getLayers().get(i);
			if(layer instanceof GeoJsonLayer && layer.isVisible()){
				GeoJsonLayer gjLayer = (GeoJsonLayer)layer;
				if(find == false){
					gjLayer.clearLabels = true;
					find = true;
				}
				else
					gjLayer.clearLabels = false;
			}
		}
	}
}
