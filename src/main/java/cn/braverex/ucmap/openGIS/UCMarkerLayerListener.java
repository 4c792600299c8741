package cn.braverex.ucmap.openGIS;

/**
 * @ingroup Listener
 * 多源图层标识事件
 * 
 *
 */
public interface UCMarkerLayerListener {
	/**
	 * 当图层上某一图元被单击时回调
	 * @param i 单击的图元索引号
	 * @param title 图元的标题
	 * @param snippet 图元的描述文字
	 * @param lon 图元的经度
	 * @param lat 图元的纬度
	 * @return 为true时表示消耗了该事件，如果是false，会继续触发后面层次的事件处理
	 */
	public boolean onItemSingleTapUp(int i, String title, String snippet, double lon, double lat);
	/**
	 * 当图层上某一图元被长按时回调
	 * @param i 长按的图元索引号
	 * @param title 图元的标题
	 * @param snippet 图元的描述文字
	 * @param lon 图元的经度
	 * @param lat 图元的纬度
	 * @return 为true时表示消耗了该事件，如果是false，会继续触发后面层次的事件处理
	 */
	public boolean onItemLongPress(int i, String title, String snippet, double lon, double lat);
}
