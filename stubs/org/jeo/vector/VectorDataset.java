// Stand-in for the jeo variant the product imports (org.jeo.vector.VectorDataset).
package org.jeo.vector;

import java.io.IOException;

import com.vividsolutions.jts.geom.Envelope;

public interface VectorDataset {
    String name();

    Schema schema() throws IOException;

    Envelope bounds() throws IOException;

    FeatureCursor cursor(VectorQuery query) throws IOException;
}
