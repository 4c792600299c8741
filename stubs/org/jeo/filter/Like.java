// Stand-in for the jeo variant the product imports (org.jeo.filter.Like), io.jeo:jeo's Like.
package org.jeo.filter;

public class Like<T> extends io.jeo.filter.Like<T> implements Filter<T> {
    public Like(Property property, Expression match, boolean not) {
        super(property, match, not);
    }

    @Override
    public Property property() {
        return (Property) super.property();
    }

    @Override
    public Expression match() {
        return (Expression) super.match();
    }

    public boolean isNegated() {
        return negated();
    }
}
