package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @ingroup Layer
 * @brief 标识图层
 * 
 * 在地图上显示文字或者图片，例如POI标识，定位位置标识等。需要监听图层上标识符的单击，长按事件时请实现UCMarkerLayerListener接口
 *
 */
public class UCMarkerLayer implements UCLayer, MarkerItemLayer.ItemGestureListener{

	private String name = "UCMarkerLayer";
	// 实现UCLayer接口的MarkerItemLayer对象
	private MarkerItemLayer overlay;
	// 监听事件
	private UCMarkerLayerListener listener;
	
	/**
	 * 构造方法
	 * @param mapView 控件
	 * @param listener 监听事件，如不需要可为null
	 */
	protected UCMarkerLayer(MapEngine mapView, UCMarkerLayerListener listener){
		// This layer is passed as the MarkerItemLayer.ItemGestureListener callback; the tap and long-press overrides below are
		// what it implements.
		overlay = new MarkerItemLayer(mapView, new ArrayList(), (MarkerSymbol) null, this);
		overlay.owner = this;
		this.listener = listener;
	}
	/**
	 * 构造方法
	 * @param mapView 控件
	 * @param listener 监听事件，如不需要可为null
	 * @param defaultWidth 默认宽度
	 * @param defaultHeight 默认高度
	 */
	protected UCMarkerLayer(MapEngine mapView, UCMarkerLayerListener listener, int defaultWidth, int defaultHeight){
		CircleSymbolFactory markerFactory = new CircleSymbolFactory(this, defaultWidth, defaultHeight);
		overlay = new MarkerItemLayer(mapView, new ArrayList(), markerFactory, this);
		overlay.owner = this;
		this.listener = listener;
	}
	
	@Override
	public MapLayer get() {
		return overlay;
	}

	/**
	 * 添加图片元素
	 * @param bitmap 图片
	 * @param lon 经度
	 * @param lat 纬度
	 * @param title 标题
	 * @param snippet 说明文字
	 * @return MarkerItem对象
	 */
	public UCMarker addBitmapItem(Bitmap bitmap, double lon, double lat, String title, String snippet){
		return addBitmapItem(bitmap, lon, lat, title, snippet, 0, 0);
	}
	/**
	 * 添加图片元素
	 * @param bitmap 图片
	 * @param lon 经度
	 * @param lat 纬度
	 * @param title 标题
	 * @param snippet 说明文字
	 * @param xOffset 图片水平方向偏移像素
	 * @return MarkerItem对象
	 */
	public UCMarker addBitmapItem(Bitmap bitmap, double lon, double lat, String title, String snippet, float xOffset){
		return addBitmapItem(bitmap, lon, lat, title, snippet, xOffset, 0);
	}
	/**
	 * 添加图片元素
	 * @param bitmap 图片
	 * @param lon 经度
	 * @param lat 纬度
	 * @param title 标题
	 * @param snippet 说明文字
	 * @param xOffset 图片水平方向偏移像素
	 * @param yOffset 图片垂直方向偏移像素
	 * @return MarkerItem对象
	 */
	public UCMarker addBitmapItem(Bitmap bitmap, double lon, double lat, String title, String snippet, float xOffset, float yOffset){
		// The pair transform runs first, and the per-axis mapping then works on its output. Either
		// step is skipped when its static is null, so the caller's values pass through unchanged.
		if(MapSettings.coordinateFilter != null){
			double wgs[] = MapSettings.coordinateFilter.to(lon, lat);
			lon = wgs[0];
			lat = wgs[1];
		}
		if(MapSettings.tileScheme != null){
			lon = MapSettings.tileScheme.toColumn(lon);
			lat = MapSettings.tileScheme.toRow(lat);
		}
		EngineBitmap d = new EngineBitmap(bitmap);
		// an takes latitude first, the reverse of this method's parameter order.
		MarkerItem item = new MarkerItem(title, snippet, new MapPixel(lat, lon));
		MarkerSymbol ms = new MarkerSymbol(d, MarkerSymbol.Hotspot.CENTER);
		item.setSymbol(ms);
		ms.setOffsetX(xOffset);
		ms.setOffsetY(yOffset);
		// The MarkerItem is returned as the UCMarker, so the same object can later be passed to
		// removeItem(UCMarker).
		overlay.addItem(item);
		return item;
	}
	/**
	 * 添加图片元素，可加载巨幅位图，但创建标识速度慢
	 * @param cacheKey 缓存标识
	 * @param filePath 文件路径
	 * @param width 加载后图片宽度
	 * @param height 加载后图片高度
	 * @param lon 经度
	 * @param lat 纬度
	 * @param title 标题
	 * @param snippet 说明文字
	 * @param yOffset 图片垂直方向偏移像素
	 * @return MarkerItem对象
	 */
	public UCMarker addTextureItem(String cacheKey, String filePath, int width, int height, double lon, double lat, String title, String snippet, float yOffset){
		if(MapSettings.coordinateFilter != null){
			double wgs[] = MapSettings.coordinateFilter.to(lon, lat);
			lon = wgs[0];
			lat = wgs[1];
		}
		if(MapSettings.tileScheme != null){
			lon = MapSettings.tileScheme.toColumn(lon);
			lat = MapSettings.tileScheme.toRow(lat);
		}
		// If loading throws IOException, d stays null and only a stack trace is printed. The item
		// is still created and added, with a null image.
		EngineBitmap d = null;
		try{
			d = GraphicsFactory.loadBitmap(cacheKey, "file:"+filePath, width, height, 100);
		}catch(IOException e){
			e.printStackTrace();
		}
		MarkerItem item = new MarkerItem(title, snippet, new MapPixel(lat, lon));
		item.setSymbol(new MarkerSymbol(d, MarkerSymbol.Hotspot.CENTER));
		item.setSymbolOffsetY(yOffset);
		overlay.addItem(item);
		return item;	
	}
	/**
	 * 添加图片元素，可加载巨幅位图，但创建标识速度慢
	 * @param cacheKey 缓存标识
	 * @param filePath 文件路径
	 * @param width 加载后图片宽度
	 * @param height 加载后图片高度
	 * @param lon 经度
	 * @param lat 纬度
	 * @param title 标题
	 * @param snippet 说明文字
	 * @param xOffset 图片水平方向偏移像素
	 * @param yOffset 图片垂直方向偏移像素
	 * @return MarkerItem对象
	 */
	public UCMarker addTextureItem(String cacheKey, String filePath, int width, int height, double lon, double lat, String title, String snippet, float xOffset, float yOffset){
		if(MapSettings.coordinateFilter != null){
			double wgs[] = MapSettings.coordinateFilter.to(lon, lat);
			lon = wgs[0];
			lat = wgs[1];
		}
		if(MapSettings.tileScheme != null){
			lon = MapSettings.tileScheme.toColumn(lon);
			lat = MapSettings.tileScheme.toRow(lat);
		}
		// On a load failure d stays null, and the marker is still added without an image.
		EngineBitmap d = null;
		try{
			d = GraphicsFactory.loadBitmap(cacheKey, "file:"+filePath, width, height, 100);
		}catch(IOException e){
			e.printStackTrace();
		}
		MarkerItem item = new MarkerItem(title, snippet, new MapPixel(lat, lon));
		MarkerSymbol ms = new MarkerSymbol(d, MarkerSymbol.Hotspot.CENTER);
		item.setSymbol(ms);
		ms.setOffsetX(xOffset);
		ms.setOffsetY(yOffset);
		overlay.addItem(item);
		return item;
	}
	/**
	 * 添加黑色文字元素，具有白色描边
	 * @param text 内容
	 * @param textAlign 沿Y轴的对齐方式 左对齐，居中，右对齐
	 * @param fontSize 字体尺寸
	 * @param outlineColor 画布背景颜色
	 * @param lon 经度
	 * @param lat 纬度
	 * @param snippet 说明文字
	 * @param paddingX 画布水平边距
	 * @param paddingY 画布垂直边距
	 * @return MarkerItem对象
	 */
	public UCMarker addTextItem(String text, android.graphics.Paint.Align textAlign, float fontSize, int outlineColor, double lon, double lat, String snippet, int paddingX, int paddingY){
		// Defaults to black text with no offsets.
		return addTextItem(text, textAlign, fontSize, Color.BLACK, outlineColor, lon, lat, snippet, paddingX, paddingY, 0.0f, 0.0f);
	}
	/**
	 * 添加文字元素，具有白色描边
	 * @param text 内容
	 * @param textAlign 沿Y轴的对齐方式 左对齐，居中，右对齐
	 * @param fontSize 字体尺寸，单位：像素
	 * @param fontColor 字体颜色
	 * @param outlineColor 画布背景颜色
	 * @param lon 经度
	 * @param lat 纬度
	 * @param snippet 说明文字
	 * @param paddingX 画布水平边距，单位：像素
	 * @param paddingY 画布垂直边距，单位：像素
	 * @param xOffset 图片水平方向偏移像素
	 * @return MarkerItem对象
	 */
	public UCMarker addTextItem(String text, android.graphics.Paint.Align textAlign, float fontSize, int fontColor, int outlineColor, double lon, double lat, String snippet, int paddingX, int paddingY, float xOffset){
		return addTextItem(text, textAlign, fontSize, fontColor, outlineColor, lon, lat, snippet, paddingX, paddingY, xOffset, 0.0f);
	}
	/**
	 * 添加文字元素，具有白色描边
	 * @param text 内容
	 * @param textAlign 沿Y轴的对齐方式 左对齐，居中，右对齐
	 * @param fontSize 字体尺寸，单位：像素
	 * @param fontColor 字体颜色
	 * @param outlineColor 画布背景颜色
	 * @param lon 经度
	 * @param lat 纬度
	 * @param snippet 说明文字
	 * @param paddingX 画布水平边距，单位：像素
	 * @param paddingY 画布垂直边距，单位：像素
	 * @param xOffset 图片水平方向偏移像素
	 * @param yOffset 图片垂直方向偏移像素
	 * @return MarkerItem对象
	 */
	public UCMarker addTextItem(String text, android.graphics.Paint.Align textAlign, float fontSize, int fontColor, int outlineColor, double lon, double lat, String snippet, int paddingX, int paddingY, float xOffset, float yOffset){
		if(MapSettings.coordinateFilter != null){
			double wgs[] = MapSettings.coordinateFilter.to(lon, lat);
			lon = wgs[0];
			lat = wgs[1];
		}
		if(MapSettings.tileScheme != null){
			lon = MapSettings.tileScheme.toColumn(lon);
			lat = MapSettings.tileScheme.toRow(lat);
		}
		String label = text;
		String snippet1 = snippet;
		
		// These maps are created fresh on each call, so two markers with identical labels never
		// share an entry.
		Map iconImages = new LinkedHashMap();
		Map iconTextures = new LinkedHashMap();
	    ArrayList loaderJobs = new ArrayList();
	    // 添加标注
		
		EngineCanvas gCanvas = GraphicsFactory.createCanvas();
	    Paint paint = GraphicsFactory.createPaint();
	    paint.setFont(Paint.FontFamily.DEFAULT, Paint.FontStyle.NORMAL);
		paint.setFontSize(fontSize);
		
		// 白色描边
		float outlineWidth = 3.0f;
		// The 3-pixel outline is always white. outlineColor does not affect it and is only used to
		// fill the canvas at 270.
		paint.setOutline(outlineWidth, outlineWidth,outlineWidth,Color.WHITE);
		paint.setPaintColor(fontColor);
		
		MarkerItem item = new MarkerItem(label, snippet1, new MapPixel(lat, lon));
		
		//画布总宽度
		int bwidth = (int)paint.getTextWidth(label) + paddingX ;
		//画布总高度
		int bheight = (int)paint.getTextHeight(label) + paddingY + 10;

		// The canvas must be bound to d before the fill and the text draw, or they land on the
		// wrong image.
		EngineBitmap d = GraphicsFactory.createBitmap(bwidth, bheight, Color.TRANSPARENT);
		gCanvas.setBitmap(d);
		gCanvas.fillColor(outlineColor);
		// Baseline y = bheight - fontSize/82.5*5 - paddingY. Example: fontSize 33, bheight 60,
		// paddingY 4 gives 60 - 2 - 4 = 54.
		gCanvas.drawText(label, paddingX, (float)(bheight-fontSize/82.5*5.0)-paddingY, paint);
		
		iconImages.put(label, d);
		AbstractVectorLayer.Job.buildLayers(iconImages, iconTextures, loaderJobs, true, false);
		
		overlay.addItem(item);
		// 图标对齐方式
		MarkerSymbol.Hotspot yAlign = MarkerSymbol.Hotspot.CENTER;
		// LEFT and RIGHT map to their vertically centred anchors. CENTER, and a null textAlign,
		// fall through to CENTER.
		if(textAlign == android.graphics.Paint.Align.LEFT){
			yAlign = MarkerSymbol.Hotspot.LEFT_CENTER;
		}else if(textAlign == android.graphics.Paint.Align.RIGHT){
			yAlign = MarkerSymbol.Hotspot.RIGHT_CENTER;
		}
		// The texture is looked up by item.textureKey(). That must equal the label key put in at 273, or
		// the symbol is built from null.
		MarkerSymbol ms = new MarkerSymbol((TextureRegion)iconTextures.get(item.textureKey()), yAlign);
		ms.setOffsetX(xOffset);
		ms.setOffsetY(yOffset);
		item.setSymbol(ms);
		return item;	
	}
	/**
	 * 更新
	 */
	public void refresh(){
		//调用底层该更新图元的接口
		overlay.itemsChanged();
	}
	/**
	 * 删除全部元素
	 */
	public void removeAllItems() {
		// Indexes are positions in overlay.getItems(), the same list read by getMarker and
		// getMarkerCount.
		overlay.removeAllItems();
	}
	/**
	 * 删除指定索引的元素
	 * @param index 索引号
	 */
	public void removeItem(int index) {
		overlay.removeItemAt(index);
	}
	/**
	 * 获取索引指定的MarkerItem
	 * @param index 索引号
	 * @return MarkerItem对象
	 */
	public UCMarker getMarker(int index) {
		return (UCMarker)overlay.getItems().get(index);
	}
	/**
	 * 获取MarkerItem的数量
	 * @return 数量
	 */
	public int getMarkerCount() {
		return overlay.getItems().size();
	}
	/**
	 * 删除指定对象的元素
	 * @param item 元素对象
	 */
	public void removeItem(UCMarker item) {
		overlay.removeItem((MarkerItem)item);
	}
	/**
	 * Going by the listener's parameter order, position.getY() is passed as longitude and position.getX() as latitude.
	 * With no listener the tap is not consumed, so later layers still get it.
	 */
	public boolean onItemSingleTapUp(int index, MarkerItem item){
		if(listener != null){
			return listener.onItemSingleTapUp(index, item.itemTitle, item.itemSnippet, item.position.getY(), item.position.getX());
		}else{
			return false;
		}
	}
	public boolean onItemLongPress(int index, MarkerItem item){
		if(listener != null){
			return listener.onItemLongPress(index, item.itemTitle, item.itemSnippet, item.position.getY(), item.position.getX());
		}else{
			return false;
		}
	}
	/**
	 * Any item that is not a MarkerItem throws ClassCastException here.
	 */
	@Override
	public boolean onItemSingleTapUp(int i, Object item) {
		return onItemSingleTapUp(i, (MarkerItem)item);
	}
	@Override
	public boolean onItemLongPress(int i, Object item) {
		return onItemLongPress(i, (MarkerItem)item);
	}
	@Override
	public void setVisible(boolean visible) {
		overlay.setVisible(visible);
	}
	@Override
	public boolean getVisible() {
		return overlay.isVisible();
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public double getMinScale() {
		return overlay.getMinScale();
	}
	@Override
	public void setMinScale(double minScale) {
		overlay.setMinScale(minScale);
	}
	@Override
	public double getMaxScale() {
		return overlay.getMaxScale();
	}
	@Override
	public void setMaxScale(double maxScale) {
		overlay.setMaxScale(maxScale);
	}
}
