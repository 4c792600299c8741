// Stand-in for the jeo variant the product imports (org.jeo.geojson.GeoJSONReader): io.jeo:jeo's
// reader parses (Reader, InputStream read as UTF-8, File, String), and its features come back as
// org.jeo features.
package org.jeo.geojson;

import java.util.ArrayList;
import java.util.List;

import org.jeo.vector.BasicFeature;
import org.jeo.vector.Feature;
import org.jeo.vector.FeatureCursor;

public class GeoJSONReader {

    public FeatureCursor features(Object input) {
        List<Feature> list = new ArrayList<Feature>();
        for (io.jeo.vector.Feature f : new io.jeo.geojson.GeoJSONReader().features(input))
            list.add(new BasicFeature(f.id(), f.map()));
        return new FeatureCursor(list);
    }
}
