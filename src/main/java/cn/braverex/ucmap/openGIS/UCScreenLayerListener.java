package cn.braverex.ucmap.openGIS;

/**
 * @ingroup Listener
 * 屏幕图层事件
 * 
 *
 */
public interface UCScreenLayerListener {
	/**
	 * 当图层上某一图元被单击时回调
	 * @return 为true时表示消耗了该事件，如果是false，会继续触发后面层次的事件处理
	 */
	public boolean onItemSingleTapUp(UCScreenLayer layer);
	/**
	 * 当图层上某一图元被长按时回调
	 * @return 为true时表示消耗了该事件，如果是false，会继续触发后面层次的事件处理
	 */
	public boolean onItemLongPress(UCScreenLayer layer);
}
