// Stand-in for the jeo variant the product imports (org.jeo.vector.Field): a named, typed
// attribute with the dbf width and precision; the name can be changed (field renaming).
package org.jeo.vector;

import com.vividsolutions.jts.geom.Geometry;

public class Field {
    private String name;
    private final Class<?> type;
    private final int width, precision;

    public Field(String name, Class<?> type) {
        this(name, type, 0, 0);
    }

    public Field(String name, Class<?> type, int width, int precision) {
        this.name = name;
        this.type = type != null ? type : Object.class;
        this.width = width;
        this.precision = precision;
    }

    public String name() {
        return name;
    }

    public Field name(String name) {
        this.name = name;
        return this;
    }

    public Class<?> type() {
        return type;
    }

    public boolean isGeometry() {
        return Geometry.class.isAssignableFrom(type);
    }

    public int width() {
        return width;
    }

    public int precision() {
        return precision;
    }

    @Override
    public String toString() {
        return name + "(" + type.getSimpleName() + ")";
    }
}
