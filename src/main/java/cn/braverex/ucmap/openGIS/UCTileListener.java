package cn.braverex.ucmap.openGIS;

/**
 * @ingroup Map
 * 瓦片事件
 * 
 *
 */
public interface UCTileListener {
	/**
	 * 瓦片事件回调
	 * @param errorString 事件信息
	 */
	public void onTileEvent(String errorString);
}
