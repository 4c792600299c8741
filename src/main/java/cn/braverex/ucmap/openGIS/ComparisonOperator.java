package cn.braverex.ucmap.openGIS;

/**
 * Comparisons for QueryLayerParam.AttFilterInsert. Each short name (Equal, Less, ...) writes the
 * same fes: element as its PropertyIs... twin.
 */
public enum ComparisonOperator {
	PropertyIsEqualTo, PropertyIsNotEqualTo, PropertyIsLessThan, PropertyIsGreaterThan,
	PropertyIsLessThanOrEqualTo, PropertyIsGreaterThanOrEqualTo, PropertyIsLike, PropertyIsNull, PropertyIsBetween,
	Equal, NotEqual, Less, Greater, LessOrEqual, GreaterOrEqual, Like, IsNull, Between
}
