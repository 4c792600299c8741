// Stand-in for GDAL's org.gdal.ogr.FieldDefn: name, OGR type code, width and precision.
package org.gdal.ogr;

public class FieldDefn {
    private final String name;
    private final int type;
    private int width, precision;

    public FieldDefn(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String GetName() {
        return name;
    }

    public int GetFieldType() {
        return type;
    }

    public void SetWidth(int width) {
        this.width = java.lang.Math.max(0, width);
    }

    public int GetWidth() {
        return width;
    }

    public void SetPrecision(int precision) {
        this.precision = java.lang.Math.max(0, precision);
    }

    public int GetPrecision() {
        return precision;
    }
}
