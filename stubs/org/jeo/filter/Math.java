// Stand-in for the jeo variant the product imports (org.jeo.filter.Math), io.jeo:jeo's Math.
package org.jeo.filter;

public class Math extends io.jeo.filter.Math implements Expression {
    public Math(char operator, Expression left, Expression right) {
        super(operator, left, right);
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
