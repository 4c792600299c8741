// Stand-in for the jeo variant the product imports (org.jeo.filter.Property), io.jeo:jeo's Property.
package org.jeo.filter;

public class Property extends io.jeo.filter.Property implements Expression {
    public Property(String property) {
        super(property);
    }
}
