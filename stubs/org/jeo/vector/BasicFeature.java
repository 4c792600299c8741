// Stand-in for the jeo variant the product imports (org.jeo.vector.BasicFeature): io.jeo:jeo's
// map-backed feature. With a schema, a name the attributes lack is looked up again through the
// schema's dictionary (original field name -> temporary name the data was read under). Features
// are equal only to themselves, so edits find the very feature they were given.
package org.jeo.vector;

import java.util.LinkedHashMap;
import java.util.Map;

public class BasicFeature extends io.jeo.vector.BasicFeature implements Feature {
    private final Schema schema;

    public BasicFeature(String id, Map<String, Object> attributes) {
        this(id, attributes, null);
    }

    public BasicFeature(String id, Map<String, Object> attributes, Schema schema) {
        super(id, new LinkedHashMap<String, Object>(attributes));
        this.schema = schema;
    }

    @Override
    public Object get(String key) {
        Object v = super.get(key);
        if (v == null && schema != null && !has(key)) {
            String temp = schema.dictionary().get(key);
            if (temp != null) v = super.get(temp);
        }
        return v;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
