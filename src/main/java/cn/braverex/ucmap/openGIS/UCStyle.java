package cn.braverex.ucmap.openGIS;

/**
 * @ingroup Vector
 * @brief 要素样式
 * 
 * 
 *
 */
public class UCStyle {
	public String where;
	public float pointSize, lineWidth;
	public String lineColor, fillColor;
	
	public String texture;
	public int textureWidth;
	public int textureHeight;
	public int lineType;
	public String lineColor2;
	public float lineWidth2;
	
	/**
	 * [点、面样式构造函数]
	 * @param where 条件
	 * @param pointSize 点的尺寸
	 * @param lineWidth 线宽
	 * @param lineColor 线色
	 * @param fillColor 填充色
	 */
	public UCStyle(String where, float pointSize, float lineWidth, String lineColor, String fillColor){
		this.where = where;
		this.pointSize = pointSize;
		this.lineWidth = lineWidth;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		// Texture fields stay null and 0 with this constructor. lineType defaults to 0.
		this.lineType = 0;
	}
	
	/**
	 * [线、面贴图样式构造函数]
	 * @param where 条件
	 * @param texture //图片
	 * @param textureWidth //图片宽度
	 * @param textureHeight //图片高度
	 */
	public UCStyle(String where, String texture,int textureWidth,int textureHeight){
		// With this constructor, pointSize, lineWidth and the colours stay at 0 or null. lineType
		// is set to 0.
		this.where = where;
		this.texture = texture;
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
		this.lineType = 0;
	}
	
	/**
	 * [线、面贴图样式构造函数]
	 * @param where 条件
	 * @param texture //图片
	 * @param textureWidth //图片宽度
	 * @param textureHeight //图片高度
	 * @param lineType //线型
	 * @param lineWidth //线宽
	 * @param lineColor //线色
	 * @param lineWidth2 //线宽
	 * @param lineColor2 //线色
	 */
	public UCStyle(String where, String texture,int textureWidth,int textureHeight,int lineType,float lineWidth,String lineColor,float lineWidth2,String lineColor2){
		// pointSize and fillColor are not set here and remain 0 and null.
		this.where = where;
		this.texture = texture;
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
		this.lineType = lineType;
		this.lineWidth = lineWidth;
		this.lineColor = lineColor;
		this.lineWidth2 = lineWidth2;
		this.lineColor2 =lineColor2;
	}
}
