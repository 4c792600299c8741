/*
 * Pairs a JTS Geometry with a VectorStyle, and implementations supply both.
 */
package cn.braverex.ucmap.openGIS;

import com.vividsolutions.jts.geom.Geometry;

/**
 * 几何形状结构
 * 
 */
interface GeometryProvider {
	public Geometry getGeometry();

	public VectorStyle getModel();

}
