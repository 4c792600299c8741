// Stand-in for the jeo variant the product imports (org.jeo.filter.Comparison), io.jeo:jeo's
// Comparison.
package org.jeo.filter;

public class Comparison<T> extends io.jeo.filter.Comparison<T> implements Filter<T> {
    public Comparison(Type type, Expression left, Expression right) {
        super(type, left, right);
    }

    @Override
    public Expression left() {
        return (Expression) super.left();
    }

    @Override
    public Expression right() {
        return (Expression) super.right();
    }
}
