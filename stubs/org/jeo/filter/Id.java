// Stand-in for the jeo variant the product imports (org.jeo.filter.Id), io.jeo:jeo's Id.
package org.jeo.filter;

import java.util.List;

public class Id<T> extends io.jeo.filter.Id<T> implements Filter<T> {
    public Id(List<io.jeo.filter.Expression> ids) {
        super(ids);
    }
}
