// Stand-in for the jeo variant the product imports (org.jeo.filter.Logic), io.jeo:jeo's Logic.
package org.jeo.filter;

import java.util.List;

public class Logic<T> extends io.jeo.filter.Logic<T> implements Filter<T> {
    public Logic(Type type, List<io.jeo.filter.Filter<T>> parts) {
        super(type, parts);
    }
}
