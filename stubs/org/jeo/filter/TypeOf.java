// Stand-in for the jeo variant the product imports (org.jeo.filter.TypeOf), io.jeo:jeo's TypeOf.
package org.jeo.filter;

public class TypeOf<T> extends io.jeo.filter.TypeOf<T> implements Filter<T> {
    public TypeOf(Expression expression, Class<?> type) {
        super(expression, type);
    }

    @Override
    public Expression expression() {
        return (Expression) super.expression();
    }
}
