// Stand-in for the jeo variant the product imports (org.jeo.filter.Null), io.jeo:jeo's Null.
package org.jeo.filter;

public class Null<T> extends io.jeo.filter.Null<T> implements Filter<T> {
    public Null(Property property, boolean not) {
        super(property, not);
    }

    @Override
    public Property property() {
        return (Property) super.property();
    }

    public boolean isNegated() {
        return negated();
    }
}
