/*
 * Declares one callback with no arguments for map view events.
 */
package cn.braverex.ucmap.openGIS;

/**
 * 地图视图监听
 * 
 */
public interface UCMapViewListener{
	public void onMapViewEvent();
}
