/*
 * Declares callbacks for a single tap and a long press on a feature, each given the layer, the
 * feature and a matching radius, and each returning a boolean.
 */
package cn.braverex.ucmap.openGIS;

import org.jeo.vector.Feature;

/**
 * 要素图层监听器，处理单击和长按
 *
 */
public interface UCFeatureLayerListener {
	boolean onItemSingleTapUp(UCFeatureLayer layer, Feature feature, double matchingRadius);
	boolean onItemLongPress(UCFeatureLayer layer, Feature feature, double matchingRadius);
}
