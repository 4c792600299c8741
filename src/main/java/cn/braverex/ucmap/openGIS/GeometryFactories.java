/*
 * Holds one shared JTS GeometryFactory made with the no-argument constructor; never instantiated.
 */
package cn.braverex.ucmap.openGIS;

import com.vividsolutions.jts.geom.GeometryFactory;

final class GeometryFactories {
	static final GeometryFactory factory = new GeometryFactory();

	private GeometryFactories() {
	}
}
