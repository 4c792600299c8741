// Stand-in for the jeo variant the product imports (org.jeo.vector.SchemaBuilder).
package org.jeo.vector;

import java.util.ArrayList;
import java.util.List;

public class SchemaBuilder {
    private final String name;
    private final List<Field> fields = new ArrayList<Field>();

    public SchemaBuilder(String name) {
        this.name = name;
    }

    public SchemaBuilder field(String name, Class<?> type) {
        fields.add(new Field(name, type));
        return this;
    }

    public Schema schema() {
        return new Schema(name, fields);
    }
}
