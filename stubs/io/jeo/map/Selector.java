// Stand-in for the io.jeo.map.Selector the product imports: the #id part of a Carto rule and its
// optional [CQL] filter.
package io.jeo.map;

import org.jeo.filter.Filter;

public class Selector {
    private final String id;
    private final Filter filter;

    /** id null is the wildcard selector (*). */
    public Selector(String id, Filter filter) {
        this.id = id;
        this.filter = filter;
    }

    public String getId() {
        return id;
    }

    public Filter getFilter() {
        return filter;
    }

    @SuppressWarnings("unchecked")
    boolean matches(Object feature) {
        return filter == null || filter.test(feature);
    }
}
