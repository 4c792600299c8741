// Stand-in for the jeo variant the product imports (org.jeo.vector.Feature). It is an
// io.jeo.vector.Feature, so io.jeo:jeo's filters (CQL) evaluate it directly.
package org.jeo.vector;

public interface Feature extends io.jeo.vector.Feature {
}
