package cn.braverex.ucmap.openGIS;

/**
 * Spatial predicates for QueryLayerParam.SpatialFilterInsert, each written as the fes: element of
 * the same name.
 */
public enum SpatialOperator {
	Equals, Disjoint, Touches, Within, Overlaps, Crosses, Intersects, Contains, DWithin, Beyond, BBOX
}
