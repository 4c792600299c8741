// Stand-in for the jeo variant the product imports (org.jeo.vector.Schema): named field list plus
// the text charset of the data behind it and a dictionary from original field names to the
// temporary names the data was read under.
package org.jeo.vector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Schema implements Iterable<Field> {
    private final String name;
    private final List<Field> fields;
    private final Map<String, String> dictionary = new LinkedHashMap<String, String>();
    private String charset;

    public Schema(String name, List<Field> fields) {
        this.name = name;
        this.fields = new ArrayList<Field>(fields);
    }

    public String name() {
        return name;
    }

    /** The first geometry field, or null when there is none. */
    public Field geometry() {
        for (Field f : fields)
            if (f.isGeometry()) return f;
        return null;
    }

    public List<Field> getFields() {
        return fields;
    }

    public Field field(String name) {
        for (Field f : fields)
            if (f.name().equals(name)) return f;
        return null;
    }

    public int size() {
        return fields.size();
    }

    @Override
    public Iterator<Field> iterator() {
        return fields.iterator();
    }

    public Schema charset(String charset) {
        this.charset = charset;
        return this;
    }

    public String charset() {
        return charset;
    }

    public Map<String, String> dictionary() {
        return dictionary;
    }

    @Override
    public String toString() {
        return name + fields;
    }
}
