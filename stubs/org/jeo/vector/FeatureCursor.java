// Stand-in for the jeo variant the product imports (org.jeo.vector.FeatureCursor): a cursor over
// features already selected by a query.
package org.jeo.vector;

import java.util.Iterator;

import org.jeo.data.Cursor;

public class FeatureCursor extends Cursor<Feature> {
    private final Iterator<? extends Feature> it;

    public FeatureCursor(Iterable<? extends Feature> features) {
        this.it = features.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public Feature next() {
        return it.next();
    }
}
