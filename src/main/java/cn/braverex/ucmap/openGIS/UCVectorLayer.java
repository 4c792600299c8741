package cn.braverex.ucmap.openGIS;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/**
 * @ingroup Layer
 * @brief 矢量图层
 * 
 * 矢量图层为动态创建，可以添加和删除点，线，面等要素记录
 * 
 *
 */
public class UCVectorLayer implements UCLayer {
	private String name = "UCVectorLayer";
	// 实现UCLayer接口的VectorShapeLayer对象
	private VectorShapeLayer layer;
	
	/**
	 * 构造函数
	 * @param mapView 控件
	 */
	protected UCVectorLayer(MapEngine mapView){
		layer = new VectorShapeLayer(mapView);
		layer.owner = this;
	}
	
	@Override
	public MapLayer get() {
		return layer;
	}
	
	/**
	 * 添加点要素
	 * @param geo Point几何类型
	 * @param radius 半径
	 * @param argb Color.argb模式的颜色
	 * @param outlineThickness 描边线宽
	 */
	public void addPoint(final Geometry geo, double radius, int argb, float outlineThickness) {
		// Geometries of any other type are ignored without notice. VectorPointShape takes Y before X, that is
		// latitude first.
		if (geo instanceof Point) {
			Point point = (Point) geo;
			// 添加
			layer.addShape(new VectorPointShape(point.getY(), point.getX(), VectorStyle.builder().radius(radius).fillColor(argb).outline(outlineThickness).build()));
		}
	}
	/**
	 * 添加线要素
	 * @param geo LineString几何类型或Polygon的线部分
	 * @param strokeWidth 线宽
	 * @param strokeColor Color.argb模式下的颜色
	 */
	public void addLine(final Geometry geo, float strokeWidth, int strokeColor){
		// LinearRing is a LineString subtype, so polygon rings are accepted here, but a Polygon
		// itself is ignored.
		if (geo instanceof LineString){
			LineString linestring = (LineString) geo;
			// 添加
			layer.addShape(new VectorLineShape(linestring, VectorStyle.builder().strokeWidth(strokeWidth).strokeColor(strokeColor).cap(Paint.Cap.ROUND).build()));
		}
	}
	/**
	 * 添加面要素
	 * @param geo Polygon几何类型
	 * @param strokeWidth 描边线宽
	 * @param strokeColor 描边颜色
	 * @param fillColor 填充颜色
	 * @param outlineThickness 描边线的线宽
	 */
	public void addPolygon(final Geometry geo, float strokeWidth, int strokeColor, int fillColor, float outlineThickness){
		// Only Polygon is accepted. MultiPolygon and other types are ignored without notice.
		if(geo instanceof Polygon){
			Polygon polygon = (Polygon) geo;
			layer.addShape(new VectorPolygonShape(polygon, VectorStyle.builder().strokeWidth(strokeWidth).strokeColor(strokeColor).fillColor(fillColor).outline(outlineThickness).cap(Paint.Cap.ROUND).build()));
		}
	}
	/**
	 * 删除几何要素
	 * @param geo 待删除的Geometry几何类型
	 */
	public void remove(Geometry geo){
		layer.removeShape(geo);
	}
	/**
	 * 修改点样式
	 * @param geo 点要素
	 * @param radius 半径
	 * @param argb Color.argb模式的颜色
	 * @param outlineThickness 描边线宽
	 * @return 修改成功为true
	 */
	public boolean updatePointStyle(Geometry geo, double radius, int argb, float outlineThickness){
		// Returns false when geo is null or not found in the layer. The style object is replaced
		// as a whole, not merged.
		if (geo == null) return false;
		Object feature = layer.findShape(geo);
		if (feature == null) return false;
		VectorShape pf = (VectorShape) feature;
		// set changed style
		pf.shapeStyle = VectorStyle.builder().radius(radius).fillColor(argb).outline(outlineThickness).build();
		return true;
	}
	/**
	 * 修改线样式
	 * @param geo 线要素
	 * @param strokeWidth 线宽
	 * @param strokeColor Color.argb模式下的颜色
	 * @return 修改成功为true
	 */
	public boolean updateLineStyle(Geometry geo, float strokeWidth, int strokeColor){
		if(geo == null) return false;
		Object feature = layer.findShape(geo);
		if (feature == null) return false;
		VectorShape lf = (VectorShape)feature;
		// set changed style
		lf.shapeStyle = VectorStyle.builder().strokeWidth(strokeWidth).strokeColor(strokeColor).build();
		return true;
	}
	/**
	 * 修改面样式
	 * @param geo 面要素
	 * @param strokeWidth 面的边线宽度
	 * @param strokeColor 面的边线颜色
	 * @param fillColor 面的填色颜色
	 * @param outlineThickness 描边宽度
	 * @return 修改成功为true
	 */
	public boolean updatePolygonStyle(Geometry geo, float strokeWidth, int strokeColor, int fillColor, float outlineThickness){
		if(geo == null) return false;
		Object feature = layer.findShape(geo);
		if (feature == null) return false;
		VectorShape plf = (VectorShape)feature;
		// set changed style
		plf.shapeStyle = VectorStyle.builder().strokeWidth(strokeWidth).strokeColor(strokeColor).fillColor(fillColor).outline(outlineThickness).build();
		return true;
	}
	/**
	 * 修改几何要素形状
	 * @param oldGeo 原要素
	 * @param newGeo 新要素
	 * @return 修改成功为true
	 */
	public boolean updateGeometry(Geometry oldGeo, Geometry newGeo){
		if (oldGeo == null || newGeo == null) return false;
		// Only geometries of equal dimension can be swapped. Example: LineString (1) to Polygon
		// (2) is rejected, while Point to MultiPoint (both 0) is allowed.
		if (oldGeo.getDimension() != newGeo.getDimension()) {
			return false;
		} else {
			// get geo's data and style
			Object feature = layer.findShape(oldGeo);
			if (feature == null) return false;
			VectorShape baseF = (VectorShape) feature;
			// The feature keeps its style; only its geometry changes before the entry is
			// re-registered under oldGeo.
			baseF.shapeGeometry = newGeo;
			layer.replaceShape(oldGeo, baseF);
			return true;
		}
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
}
