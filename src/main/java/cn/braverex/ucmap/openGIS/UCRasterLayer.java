/*
 * Wraps a TileRasterLayer built from a tile source and points its owner back at this object, so
 * the engine-side layer can reach the wrapper. Visibility, scale range and alpha are forwarded to
 * the wrapped layer, while the name and the optional full extent are kept here.
 */
package cn.braverex.ucmap.openGIS;

import com.vividsolutions.jts.geom.Envelope;

/**
 * @ingroup Layer
 * @brief 栅格图层
 * 
 * 根据栅格数据源构建而成
 * 
 *
 */
public class UCRasterLayer implements UCLayer {
	/**
	 * Stays null when the two-argument constructor is used; getFullExtent returns it as given and
	 * does not read it from the tile source.
	 */
	private Envelope fullExtent;
	private String name = "UCRasterLayer";
	private TileRasterLayer layer;
	
	/**
	 * 构造方法
	 * @param mapView 控件
	 * @param dataSource 数据源对象
	 */
	protected UCRasterLayer(MapEngine mapView, TileSourceBase dataSource){
		layer = new TileRasterLayer(mapView, dataSource);
		layer.owner = this;
	}
	protected UCRasterLayer(MapEngine mapView, TileSourceBase dataSource, Envelope fullExtent){
		layer = new TileRasterLayer(mapView, dataSource);
		layer.owner = this;
		this.fullExtent = fullExtent;
	}
	
	public Envelope getFullExtent(){
		return fullExtent;
	}
	
	@Override
	public MapLayer get() {
		return layer;
	}
	@Override
	public void setVisible(boolean visible) {
		layer.setVisible(visible);
	}
	@Override
	public boolean getVisible() {
		return layer.isVisible();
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
		return layer.getMinScale();
	}
	@Override
	public void setMinScale(double minScale) {
		layer.setMinScale(minScale);
	}
	@Override
	public double getMaxScale() {
		return layer.getMaxScale();
	}
	@Override
	public void setMaxScale(double maxScale) {
		layer.setMaxScale(maxScale);
	}
	/**
	 * 设置图层透明度
	 * 
	 * @param alpha 透明度1~0，其中1为不透明
	 */
	public void setAlpha(float alpha){
		layer.setAlpha(alpha);
	}
	/**
	 * 获取图层透明度
	 * 
	 * @return 透明度
	 */
	public float getAlpha(){
		return layer.getAlpha();
	}
}
