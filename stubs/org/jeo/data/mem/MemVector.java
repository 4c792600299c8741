// Stand-in for the jeo variant the product imports (org.jeo.data.mem.MemVector): an editable
// in-memory dataset. A schema declaring no fields is completed from the features it holds
// (geometry first, then the attribute names in first-seen order, typed by their first value).
package org.jeo.data.mem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import org.jeo.vector.Feature;
import org.jeo.vector.FeatureCursor;
import org.jeo.vector.Field;
import org.jeo.vector.Schema;
import org.jeo.vector.VectorDataset;
import org.jeo.vector.VectorQuery;

public class MemVector implements VectorDataset {
    private final Schema schema;
    private final List<Feature> features = new ArrayList<Feature>();

    public MemVector(Schema schema) {
        this.schema = schema;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public String name() {
        return schema.name();
    }

    public Schema schema() {
        if (schema.size() > 0 || features.isEmpty()) return schema;
        Class<?> geomType = null;
        Map<String, Class<?>> attrs = new LinkedHashMap<String, Class<?>>();
        for (Feature f : features) {
            Geometry g = f.geometry();
            if (g != null) geomType = geomType == null || geomType == g.getClass() ? g.getClass() : Geometry.class;
            for (Map.Entry<String, Object> e : f.map().entrySet()) {
                if (e.getValue() instanceof Geometry) continue;
                if (attrs.get(e.getKey()) == null)
                    attrs.put(e.getKey(), e.getValue() != null ? e.getValue().getClass() : null);
            }
        }
        List<Field> fields = new ArrayList<Field>();
        if (geomType != null) fields.add(new Field("geometry", geomType));
        for (Map.Entry<String, Class<?>> e : attrs.entrySet())
            fields.add(new Field(e.getKey(), e.getValue() != null ? e.getValue() : String.class));
        Schema s = new Schema(schema.name(), fields).charset(schema.charset());
        s.dictionary().putAll(schema.dictionary());
        return s;
    }

    public Envelope bounds() {
        Envelope env = new Envelope();
        for (Feature f : features)
            if (f.geometry() != null) env.expandToInclude(f.geometry().getEnvelopeInternal());
        return env;
    }

    public FeatureCursor cursor(VectorQuery query) {
        return new FeatureCursor(query.select(new ArrayList<Feature>(features)));
    }

    public void add(Feature f) {
        features.add(f);
    }

    public void remove(Feature f) {
        features.remove(f);
    }

    /** Puts replacement where old stood; returns it, or null when old is not held. */
    public Feature modify(Feature old, Feature replacement) {
        int i = features.indexOf(old);
        if (i < 0) return null;
        features.set(i, replacement);
        return replacement;
    }
}
