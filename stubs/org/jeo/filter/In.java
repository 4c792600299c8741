// Stand-in for the jeo variant the product imports (org.jeo.filter.In), io.jeo:jeo's In.
package org.jeo.filter;

import java.util.List;

public class In<T> extends io.jeo.filter.In<T> implements Filter<T> {
    public In(Property property, List<? extends io.jeo.filter.Expression> values, boolean not) {
        super(property, values, not);
    }

    @Override
    public Property property() {
        return (Property) super.property();
    }

    public boolean isNegated() {
        return negated();
    }
}
