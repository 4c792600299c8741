// Stand-in for the jeo variant the product imports (org.jeo.filter.Literal), io.jeo:jeo's Literal.
package org.jeo.filter;

public class Literal extends io.jeo.filter.Literal implements Expression {
    public Literal(Object value) {
        super(value);
    }
}
