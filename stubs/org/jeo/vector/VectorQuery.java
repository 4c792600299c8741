// Stand-in for the jeo variant the product imports (org.jeo.vector.VectorQuery): bounds, filter,
// offset and limit, applied in that order by select(). The filter is evaluated by io.jeo:jeo.
package org.jeo.vector;

import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import org.jeo.filter.Filter;

public class VectorQuery {
    private Envelope bounds;
    private Filter filter;
    private Integer limit, offset;

    public VectorQuery bounds(Envelope bounds) {
        this.bounds = bounds;
        return this;
    }

    public VectorQuery filter(Filter filter) {
        this.filter = filter;
        return this;
    }

    public VectorQuery limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public VectorQuery offset(Integer offset) {
        this.offset = offset;
        return this;
    }

    /** The features this query keeps, in their order. */
    @SuppressWarnings("unchecked")
    public List<Feature> select(Iterable<? extends Feature> features) {
        List<Feature> out = new ArrayList<Feature>();
        int skip = offset != null ? offset : 0;
        for (Feature f : features) {
            if (limit != null && out.size() >= limit) break;
            if (bounds != null && !bounds.isNull()) {
                Geometry g = f.geometry();
                if (g == null || !bounds.intersects(g.getEnvelopeInternal())) continue;
            }
            if (filter != null && !filter.test(f)) continue;
            if (skip > 0) {
                skip--;
                continue;
            }
            out.add(f);
        }
        return out;
    }
}
