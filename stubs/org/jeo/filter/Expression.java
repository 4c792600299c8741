// Stand-in for the jeo variant the product imports (org.jeo.filter.Expression), an io.jeo:jeo
// expression.
package org.jeo.filter;

public interface Expression extends io.jeo.filter.Expression {
}
