// Stand-in for the jeo variant the product imports (org.jeo.geom.Geom): io.jeo:jeo's Geom, whose
// nested Type (from(Geometry), POINT ... MULTIPOLYGON) is inherited as Geom.Type.
package org.jeo.geom;

public class Geom extends io.jeo.geom.Geom {
}
